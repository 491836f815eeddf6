package com.hp.mwlabs.as.services.jms.config;

/**
 * The settings of the <code>connection-pool</code> element.
 */
public class JMSConnectionPoolConfig
{
   public static final String CLASS = JMSConnectionPoolConfig.class.getName();

   /**
    * @param maxPooled the most idle connections kept, -1 for no limit
    * @param idleTimeout milliseconds after which an idle connection is closed
    */
   public JMSConnectionPoolConfig(int maxPooled, long idleTimeout)
   {
      m_maxPooled = maxPooled;
      m_idleTimeout = idleTimeout;
   }

   public int getMaxPooled()
   {
      return m_maxPooled;
   }

   public long getIdleTimeout()
   {
      return m_idleTimeout;
   }

   private int m_maxPooled;
   private long m_idleTimeout;
}
