package com.hp.mwlabs.common.util.objectpool;

/**
 * Makes, checks and destroys the objects of a pool.
 */
public interface ObjectManager
{
   /**
    * @param request what the acquirer asked for
    * @return the new object with its pooling data
    */
   public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException;

   /**
    * @param entry a pooled object, also an {@link ObjectDescription}
    * @return whether the object may still be used
    */
   public boolean checkObject(ObjectPoolEntry entry);

   /**
    * @param entry a pooled object, also an {@link ObjectDescription}, that leaves the pool
    */
   public void destroyObject(ObjectPoolEntry entry);
}
