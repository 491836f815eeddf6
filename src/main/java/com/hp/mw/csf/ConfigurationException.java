package com.hp.mw.csf;

/**
 * Failure to read or clone a service's configuration.
 */
public class ConfigurationException extends ServiceException
{
   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    * @param cause what caused the failure
    */
   public ConfigurationException(String className, String msgKey, Throwable cause)
   {
      super(className, msgKey, cause);
   }
}
