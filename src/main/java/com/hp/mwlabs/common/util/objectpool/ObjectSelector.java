package com.hp.mwlabs.common.util.objectpool;

/**
 * Chooses which pooled object an acquirer gets.
 */
public interface ObjectSelector
{
   /**
    * @param request what the acquirer asked for
    * @param candidates the pool's objects with the request's key that can take another user
    * @return the one to hand out, or null to have a new object made
    */
   public ObjectPoolEntry select(ObjectRequest request, ObjectPoolEntry[] candidates);
}
