package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

/**
 * A step of a persistence manager failed.
 */
public class PersistenceException extends Exception
{
   public static final String CLASS = PersistenceException.class.getName();

   public PersistenceException(String message)
   {
      super(message);
   }
}
