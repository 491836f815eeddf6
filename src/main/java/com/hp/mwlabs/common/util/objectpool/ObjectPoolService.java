package com.hp.mwlabs.common.util.objectpool;

/**
 * A pool as a service to the classes that hold objects from it.
 */
public interface ObjectPoolService
{
   /**
    * @return an object, waiting for one as long as it takes
    */
   public Object acquire() throws ObjectPoolException;

   /**
    * @return an object of the key, waiting for one at most the timeout, -1 for no limit
    */
   public Object acquire(Object owner, Object intent, Object key, long timeout)
      throws ObjectPoolException;

   /**
    * @param object an object acquired from the pool, handed back
    */
   public void release(Object object) throws ObjectPoolException;
}
