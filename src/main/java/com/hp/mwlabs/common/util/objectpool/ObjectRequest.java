package com.hp.mwlabs.common.util.objectpool;

/**
 * What an acquirer asks a pool for: the owner and the key given to {@link ObjectPool#acquire(
 * Object, Object, Object, long)}.
 */
public class ObjectRequest
{
   public static final String CLASS = ObjectRequest.class.getName();

   /**
    * @param owner who acquires
    * @param key the kind of object wanted; objects of equal keys stand for each other
    */
   public ObjectRequest(Object owner, Object key)
   {
      m_owner = owner;
      m_key = key;
   }

   public Object getOwner()
   {
      return m_owner;
   }

   public Object getKey()
   {
      return m_key;
   }

   private Object m_owner;
   private Object m_key;
}
