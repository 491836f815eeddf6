package com.hp.mw.as.lbb;

import com.hp.mw.common.util.ResourceManager;

/**
 * Failure of the load-balancing front or of one of its adapters. The message is read from the
 * bundle of the raising class.
 */
public class LBBException extends Exception
{
   public static final String CLASS = LBBException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param key the key of the message, a pattern whose argument is the cause
    * @param cause what caused the failure
    */
   public LBBException(String className, String key, Throwable cause)
   {
      super(ResourceManager.formatString(className, key, key, cause), cause);
   }
}
