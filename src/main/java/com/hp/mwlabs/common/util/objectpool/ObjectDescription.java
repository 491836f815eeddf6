package com.hp.mwlabs.common.util.objectpool;

/**
 * A pooled object with the data the pool keeps it by.
 */
public interface ObjectDescription
{
   /**
    * @return the object
    */
   public Object getObject();

   /**
    * @return the key that requests for the object must carry
    */
   public Object getKey();

   /**
    * @return how many acquirers may hold the object at once; a negative number for any number
    */
   public int getMaximumUsers();

   /**
    * @return how long the object may live, in milliseconds; 0 for ever
    */
   public long getLifetime();
}
