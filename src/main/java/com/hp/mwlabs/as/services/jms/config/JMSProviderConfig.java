package com.hp.mwlabs.as.services.jms.config;

/**
 * The settings of one <code>jms-provider</code> element of the server configuration.
 */
public class JMSProviderConfig
{
   public static final String CLASS = JMSProviderConfig.class.getName();

   /**
    * @param id the provider's id
    * @param providerClass the class of the provider plug-in
    * @param providerContext the InitialContextFactory class of the vendor
    * @param providerUrl the URL of the vendor's broker or naming service
    * @param tcfLookup the vendor's name of its TopicConnectionFactory
    * @param qcfLookup the vendor's name of its QueueConnectionFactory
    */
   public JMSProviderConfig(String id, String providerClass, String providerContext,
      String providerUrl, String tcfLookup, String qcfLookup)
   {
      m_id = id;
      m_providerClass = providerClass;
      m_providerContext = providerContext;
      m_providerUrl = providerUrl;
      m_tcfLookup = tcfLookup;
      m_qcfLookup = qcfLookup;
   }

   public String getId()
   {
      return m_id;
   }

   public String getProviderClass()
   {
      return m_providerClass;
   }

   public String getProviderContext()
   {
      return m_providerContext;
   }

   public String getProviderUrl()
   {
      return m_providerUrl;
   }

   public String getTcfLookup()
   {
      return m_tcfLookup;
   }

   public String getQcfLookup()
   {
      return m_qcfLookup;
   }

   private String m_id;
   private String m_providerClass;
   private String m_providerContext;
   private String m_providerUrl;
   private String m_tcfLookup;
   private String m_qcfLookup;
}
