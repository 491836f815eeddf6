package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * An unchecked failure of the EJB container.
 */
public class EjbContainerSystemException extends RuntimeException
{
   public static final String CLASS = EjbContainerSystemException.class.getName();

   /**
    * @param message the localized message
    */
   public EjbContainerSystemException(String message)
   {
      super(message);
   }
}
