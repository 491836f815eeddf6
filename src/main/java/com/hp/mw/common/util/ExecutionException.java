package com.hp.mw.common.util;

/**
 * An {@link Executor} could not take a piece of work.
 */
public class ExecutionException extends Exception
{
   /**
    * @param message the reason
    * @param cause what caused the failure
    */
   public ExecutionException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
