package com.hp.mwlabs.as.services.jms;

/**
 * The key of a pooled connection: connections are shared only by requests with equal keys.
 */
public class PoolKey
{
   public static final String CLASS = PoolKey.class.getName();

   /**
    * @param id the id of the connection configuration
    * @param type "topic" or "queue"
    * @param authType "Container" or "Application"
    * @param user the user the connection is opened for, or null
    * @param password the user's password, or null
    */
   public PoolKey(String id, String type, String authType, String user, String password)
   {
      m_id = id;
      m_type = type;
      m_authType = authType;
      m_user = user;
      m_password = password;
   }

   public String getId()
   {
      return m_id;
   }

   /**
    * @return "topic" or "queue"
    */
   public String getType()
   {
      return m_type;
   }

   public String getAuthType()
   {
      return m_authType;
   }

   public String getUser()
   {
      return m_user;
   }

   public String getPassword()
   {
      return m_password;
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof PoolKey))
         return false;
      PoolKey key = (PoolKey)other;
      return same(m_id, key.m_id) && same(m_type, key.m_type) && same(m_authType, key.m_authType)
         && same(m_user, key.m_user) && same(m_password, key.m_password);
   }

   public int hashCode()
   {
      return hash(m_id) ^ 31 * hash(m_type) ^ 7 * hash(m_authType) ^ 3 * hash(m_user)
         ^ hash(m_password);
   }

   public String toString()
   {
      return m_authType + "_" + m_type + "_" + m_id + "_" + m_user;
   }

   private static boolean same(String a, String b)
   {
      return a == null ? b == null : a.equals(b);
   }

   private static int hash(String s)
   {
      return s == null ? 0 : s.hashCode();
   }

   private String m_id;
   private String m_type;
   private String m_authType;
   private String m_user;
   private String m_password;
}
