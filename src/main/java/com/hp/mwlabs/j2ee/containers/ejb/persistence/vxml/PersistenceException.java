package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

/**
 * A persistence request that failed: the object is not valid, the engine could not perform the
 * request, or a find did not return exactly one object.
 */
public class PersistenceException extends Exception
{
   public static final String CLASS = PersistenceException.class.getName();

   /**
    * @param message the message
    */
   public PersistenceException(String message)
   {
      super(message);
   }
}
