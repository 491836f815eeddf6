package com.hp.mwlabs.j2ee.containers.ejb.security;

/**
 * Keeps the subject a bean runs as on the current thread, by bean name. The container has no
 * security realm yet: no subject is ever set, so there is nothing to remove.
 */
public class CurrentSubjectManager
{
   public static final String CLASS = CurrentSubjectManager.class.getName();

   /**
    * Drops the subject the named bean runs as on this thread.
    *
    * @param ejbName the name of the bean
    */
   public void removeCurrentContext(String ejbName)
   {
   }
}
