package com.hp.mwlabs.as.services.jms.config;

/**
 * How the connections of a <code>connection</code> element are pinged. By default they are
 * pinged with the generic ping.
 */
public class PingInfo
{
   public static final String CLASS = PingInfo.class.getName();

   public String getClassName()
   {
      return m_className;
   }

   public void setClassName(String className)
   {
      m_className = className;
   }

   public boolean isEnabled()
   {
      return m_enabled;
   }

   public void setEnabled(boolean enabled)
   {
      m_enabled = enabled;
   }

   private String m_className = "com.hp.mwlabs.as.services.jms.GenericJmsPing";
   private boolean m_enabled = true;
}
