package com.hp.mwlabs.as.services.library;

import com.hp.mw.common.util.ResourceManager;

/**
 * Thrown when a library has no copy on the local file system.
 */
public class NotLocalException extends Exception
{
   public static final String CLASS = NotLocalException.class.getName();

   /**
    * @param bundleClass the class whose bundle holds the message
    * @param msgId the number of the message
    * @param arg1 the first argument of the message, the protocol of the library's URL
    * @param arg2 the second argument of the message, the name of the library
    */
   public NotLocalException(String bundleClass, int msgId, Object arg1, Object arg2)
   {
      super(ResourceManager.formatString(bundleClass, String.valueOf(msgId), "{0} {1}", arg1,
         arg2));
   }
}
