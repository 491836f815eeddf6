package com.hp.mwlabs.common.util.objectpool;

/**
 * An object in a pool, with its description and how it is used.
 */
public class ObjectPoolEntryImpl implements ObjectPoolEntry, ObjectDescription
{
   public static final String CLASS = ObjectPoolEntryImpl.class.getName();

   /**
    * @param description the object and its pooling data
    */
   ObjectPoolEntryImpl(ObjectDescription description)
   {
      m_description = description;
      m_created = m_lastUsed = System.currentTimeMillis();
   }

   public Object getObject()
   {
      return m_description.getObject();
   }

   public Object getKey()
   {
      return m_description.getKey();
   }

   public int getMaximumUsers()
   {
      return m_description.getMaximumUsers();
   }

   public long getLifetime()
   {
      return m_description.getLifetime();
   }

   /**
    * @return whether the object has outlived its lifetime
    */
   boolean isExpired(long now)
   {
      return getLifetime() > 0 && now - m_created >= getLifetime();
   }

   /**
    * @return whether the object can be handed to another acquirer
    */
   boolean canTakeUser()
   {
      return getMaximumUsers() < 0 || m_users < getMaximumUsers();
   }

   public String toString()
   {
      return m_description + " users=" + m_users;
   }

   int m_users;
   long m_lastUsed;
   private long m_created;
   private ObjectDescription m_description;
}
