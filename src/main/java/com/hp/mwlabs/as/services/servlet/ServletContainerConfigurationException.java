package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.common.util.ResourceManager;

/**
 * The servlet container's configuration cannot be read. The message is read from the bundle of
 * the raising class.
 */
public class ServletContainerConfigurationException extends Exception
{
   public static final String CLASS = ServletContainerConfigurationException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param key the key of the message, a pattern whose argument is the cause
    * @param cause what caused the failure
    */
   public ServletContainerConfigurationException(String className, String key, Throwable cause)
   {
      super(ResourceManager.formatString(className, key, key + ": {0}", cause), cause);
   }

   /**
    * @param className the class whose bundle holds the message
    * @param key the key of the message, a pattern with two arguments
    * @param arg1 the first argument
    * @param arg2 the second argument
    */
   public ServletContainerConfigurationException(String className, String key, String arg1,
      String arg2)
   {
      super(ResourceManager.formatString(className, key, key + ": {0} {1}", arg1, arg2));
   }
}
