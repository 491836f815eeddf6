package com.hp.mwlabs.as.services.jms.config;

/**
 * The settings of one <code>connection</code> element of a <code>jms-provider</code>.
 */
public class JMSConnectionConfig
{
   public static final String CLASS = JMSConnectionConfig.class.getName();

   /**
    * @param id the connection's id
    * @param user the user of container-authorized connections
    * @param password the password of container-authorized connections
    * @param useXA true if the vendor's XA factories are used
    * @param maxSessions the most sessions on one vendor connection, -1 for no limit
    * @param pingEnabled true if the dead-connection monitor pings the connections
    * @param pingClassName the ping class, or "none"
    * @param pooled true if the connections are pooled
    * @param provider the provider the connection belongs to
    */
   public JMSConnectionConfig(String id, String user, String password, boolean useXA,
      int maxSessions, boolean pingEnabled, String pingClassName, boolean pooled,
      JMSProviderConfig provider)
   {
      m_id = id;
      m_user = user;
      m_password = password;
      m_useXA = useXA;
      m_maxSessions = maxSessions;
      m_pingEnabled = pingEnabled;
      m_pingClassName = pingClassName;
      m_pooled = pooled;
      m_provider = provider;
   }

   public String getId()
   {
      return m_id;
   }

   public String getUser()
   {
      return m_user;
   }

   public String getPassword()
   {
      return m_password;
   }

   public boolean isUsingXA()
   {
      return m_useXA;
   }

   /**
    * @return the most sessions on one vendor connection, -1 for no limit
    */
   public int getMaxSessions()
   {
      return m_maxSessions;
   }

   public boolean isPingEnabled()
   {
      return m_pingEnabled;
   }

   public String getPingClassName()
   {
      return m_pingClassName;
   }

   public boolean isPooled()
   {
      return m_pooled;
   }

   public JMSProviderConfig getProviderConfig()
   {
      return m_provider;
   }

   /**
    * @return the id of the connection's provider
    */
   public String getProviderId()
   {
      return m_provider.getId();
   }

   private String m_id;
   private String m_user;
   private String m_password;
   private boolean m_useXA;
   private int m_maxSessions;
   private boolean m_pingEnabled;
   private String m_pingClassName;
   private boolean m_pooled;
   private JMSProviderConfig m_provider;
}
