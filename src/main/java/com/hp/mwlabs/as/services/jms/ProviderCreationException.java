package com.hp.mwlabs.as.services.jms;

/**
 * Thrown when a JMS provider plug-in cannot be created or initialized.
 */
public class ProviderCreationException extends Exception
{
   public static final String CLASS = ProviderCreationException.class.getName();

   /**
    * @param message what went wrong
    */
   public ProviderCreationException(String message)
   {
      super(message);
   }
}
