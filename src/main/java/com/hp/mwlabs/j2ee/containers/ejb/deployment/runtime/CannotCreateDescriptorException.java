package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

/**
 * A deployment descriptor cannot be read or is incomplete.
 */
public class CannotCreateDescriptorException extends Exception
{
   public static final String CLASS = CannotCreateDescriptorException.class.getName();

   /**
    * @param message the message
    */
   public CannotCreateDescriptorException(String message)
   {
      super(message);
   }
}
