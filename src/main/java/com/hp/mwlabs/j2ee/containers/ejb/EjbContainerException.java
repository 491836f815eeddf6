package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * A failure of the EJB container, reported to the container's caller.
 */
public class EjbContainerException extends Exception
{
   public static final String CLASS = EjbContainerException.class.getName();

   /**
    * @param message the localized message
    */
   public EjbContainerException(String message)
   {
      super(message);
   }
}
