package com.hp.mwlabs.as.services.jms.config;

/**
 * A <code>topic-connection-factory</code> or <code>queue-connection-factory</code> element: a
 * lookup name for a wrapper factory of a connection.
 */
public class JMSFactoryLookupConfig extends JMSLookupConfig
{
   public static final String CLASS = JMSFactoryLookupConfig.class.getName();

   /**
    * @param lookup the jndi-name
    * @param providerId the id of the provider
    * @param connectionId the id of the connection the factory's connections follow
    * @param type 3 topic connection factory, 4 queue connection factory
    */
   public JMSFactoryLookupConfig(String lookup, String providerId, String connectionId,
      int type)
   {
      super(lookup, providerId, type);
      m_connectionId = connectionId;
   }

   public String getConnectionId()
   {
      return m_connectionId;
   }

   private String m_connectionId;
}
