package com.hp.mwlabs.j2ee.containers.servlet;

import java.util.Enumeration;

/**
 * The configuration of the servlet container: the settings every web application starts from,
 * and those of the container alone.
 */
public interface ServletContainerConfiguration extends WebApplicationConfiguration
{
   /**
    * @return the name of the access provider, or null
    */
   public String getAccessProviderName();

   /**
    * @return the {@link LocaleEncodingMapping}s
    */
   public Enumeration getLocaleEncodingMappings();

   /**
    * @param language a language, or null
    * @param country a country, or null
    * @return true if a mapping for exactly that language and country exists
    */
   public boolean hasLocaleEncodingMapping(String language, String country);

   /**
    * @param language a language, or null
    * @param country a country, or null
    * @return the first mapping for exactly that language and country, or null
    */
   public LocaleEncodingMapping getLocaleEncodingMapping(String language, String country);

   /**
    * @return the {@link ProtocolPropertyAdapterDescriptor}s
    */
   public Enumeration getProtocolPropertyAdapterDescriptors();

   /**
    * @param protocol a protocol
    * @return true if an adapter is configured for it
    */
   public boolean hasProtocolPropertyAdapterDescriptor(String protocol);

   /**
    * @param protocol a protocol
    * @return the first adapter configured for it, or null
    */
   public ProtocolPropertyAdapterDescriptor getProtocolPropertyAdapterDescriptor(String protocol);

   /**
    * @return true if the web applications share one sign-on
    */
   public boolean isSingleSignOn();
}
