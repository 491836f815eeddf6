package com.hp.mwlabs.common.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Locks on objects without blocking: {@link #acquire(Object)} takes the lock of an object if it
 * is free and tells whether it did, so that the caller spins until it gets it. The lock is not
 * reentrant; only the thread that holds it releases it.
 */
public class SpinLock
{
   public static final String CLASS = SpinLock.class.getName();

   /**
    * @param object the object whose lock is wanted
    * @return true if the calling thread now holds the lock, false if it is held already (the
    *         calling thread is then let others run first)
    */
   public boolean acquire(Object object)
   {
      synchronized (m_holders)
      {
         if (!m_holders.containsKey(object))
         {
            m_holders.put(object, Thread.currentThread());
            return true;
         }
      }
      Thread.yield();
      return false;
   }

   /**
    * Frees the lock of an object if the calling thread holds it.
    *
    * @param object the object whose lock is released
    */
   public void release(Object object)
   {
      synchronized (m_holders)
      {
         if (m_holders.get(object) == Thread.currentThread())
            m_holders.remove(object);
      }
   }

   /**
    * The holding thread of each locked object.
    */
   private Map m_holders = new IdentityHashMap();
}
