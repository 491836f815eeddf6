package com.hp.mw.csf;

import com.hp.mw.common.util.ResourceManager;

/**
 * Failure of a service or of the kernel. The message is read from the resource bundle of the
 * class that raises it.
 */
public class ServiceException extends Exception
{
   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    */
   public ServiceException(String className, String msgKey)
   {
      super(ResourceManager.getString(className, msgKey, msgKey));
   }

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    * @param cause what caused the failure
    */
   public ServiceException(String className, String msgKey, Throwable cause)
   {
      super(ResourceManager.getString(className, msgKey, msgKey), cause);
   }

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message, a pattern with one argument
    * @param arg the argument of the message
    */
   public ServiceException(String className, String msgKey, Object arg)
   {
      super(ResourceManager.formatString(className, msgKey, msgKey, arg));
   }
}
