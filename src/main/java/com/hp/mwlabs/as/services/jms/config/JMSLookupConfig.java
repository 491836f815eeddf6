package com.hp.mwlabs.as.services.jms.config;

/**
 * A name under which applications look up a JMS resource: a destination or a connection
 * factory.
 */
public abstract class JMSLookupConfig
{
   public static final String CLASS = JMSLookupConfig.class.getName();

   /**
    * @param lookup the jndi-name
    * @param providerId the id of the provider that serves it
    * @param type 1 topic, 2 queue, 3 topic connection factory, 4 queue connection factory
    */
   protected JMSLookupConfig(String lookup, String providerId, int type)
   {
      m_lookup = lookup;
      m_providerId = providerId;
      m_type = type;
   }

   public String getLookup()
   {
      return m_lookup;
   }

   public String getProviderId()
   {
      return m_providerId;
   }

   /**
    * @return 1 topic, 2 queue, 3 topic connection factory, 4 queue connection factory
    */
   public int getType()
   {
      return m_type;
   }

   private String m_lookup;
   private String m_providerId;
   private int m_type;
}
