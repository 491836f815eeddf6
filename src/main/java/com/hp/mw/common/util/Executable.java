package com.hp.mw.common.util;

/**
 * A piece of work that an {@link Executor} runs on one of its threads.
 */
public interface Executable
{
   /**
    * Does the work.
    */
   public void execute();
}
