package com.hp.mwlabs.common.util.objectpool;

/**
 * The pooling data of an object, as an {@link ObjectManager} makes it.
 */
public class DefaultObjectDescription implements ObjectDescription
{
   public static final String CLASS = DefaultObjectDescription.class.getName();

   /**
    * @param object the object
    * @param typeName the name of its type
    * @param key the key that requests for the object must carry
    * @param maximumUsers how many acquirers may hold it at once; -1 for any number
    * @param lifetime how long it may live, in milliseconds; 0 for ever
    */
   public DefaultObjectDescription(Object object, String typeName, Object key, int maximumUsers,
      long lifetime)
   {
      m_object = object;
      m_typeName = typeName;
      m_key = key;
      m_maximumUsers = maximumUsers;
      m_lifetime = lifetime;
   }

   public Object getObject()
   {
      return m_object;
   }

   public Object getKey()
   {
      return m_key;
   }

   public int getMaximumUsers()
   {
      return m_maximumUsers;
   }

   public long getLifetime()
   {
      return m_lifetime;
   }

   public String toString()
   {
      return m_typeName + "[" + m_key + "]";
   }

   private Object m_object;
   private String m_typeName;
   private Object m_key;
   private int m_maximumUsers;
   private long m_lifetime;
}
