package com.hp.mwlabs.as.services.jms.config;

/**
 * A <code>topic</code> or <code>queue</code> element: a lookup name for a vendor destination.
 */
public class JMSDestinationLookupConfig extends JMSLookupConfig
{
   public static final String CLASS = JMSDestinationLookupConfig.class.getName();

   /**
    * @param lookup the jndi-name
    * @param providerId the id of the provider
    * @param type 1 topic, 2 queue
    * @param destination the vendor's name of the destination
    */
   public JMSDestinationLookupConfig(String lookup, String providerId, int type,
      String destination)
   {
      super(lookup, providerId, type);
      m_destination = destination;
   }

   public String getDestination()
   {
      return m_destination;
   }

   private String m_destination;
}
