package com.hp.mwlabs.j2ee.containers.ejb.mdb;

/**
 * The key of the pooled instances of a message-driven bean class of an application.
 */
public class BeanPoolKey
{
   public static final String CLASS = BeanPoolKey.class.getName();

   /**
    * @param applicationName the name of the application
    * @param className the bean class
    */
   public BeanPoolKey(String applicationName, String className)
   {
      m_applicationName = applicationName;
      m_className = className;
   }

   public String getApplicationName()
   {
      return m_applicationName;
   }

   public String getClassName()
   {
      return m_className;
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof BeanPoolKey))
         return false;
      BeanPoolKey key = (BeanPoolKey)other;
      return String.valueOf(m_applicationName).equals(String.valueOf(key.m_applicationName))
         && String.valueOf(m_className).equals(String.valueOf(key.m_className));
   }

   public int hashCode()
   {
      return String.valueOf(m_applicationName).hashCode() * 31
         + String.valueOf(m_className).hashCode();
   }

   public String toString()
   {
      return m_applicationName + "/" + m_className;
   }

   private String m_applicationName;
   private String m_className;
}
