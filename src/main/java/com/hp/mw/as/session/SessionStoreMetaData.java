package com.hp.mw.as.session;

/**
 * What a session store tells of itself.
 */
public interface SessionStoreMetaData
{
   /**
    * @return the name of the store, or null
    */
   public String getStoreName();

   /**
    * @return a description of the store, or null
    */
   public String getDescription();

   /**
    * @return true if several servers share the store's sessions
    */
   public boolean isDistributed();

   /**
    * @return true if the sessions outlive the failure of a store node
    */
   public boolean isFaultTolerant();

   /**
    * @return true if the sessions outlive a restart of the server
    */
   public boolean isPersistent();
}
