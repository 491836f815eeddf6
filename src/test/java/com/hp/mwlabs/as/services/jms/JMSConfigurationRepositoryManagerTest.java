package com.hp.mwlabs.as.services.jms;

import static org.junit.Assert.assertEquals;

import com.hp.mw.common.xml.DomUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Reading the jms block.
 */
public class JMSConfigurationRepositoryManagerTest
{
   /**
    * A provider without provider-url gets the default, not the URL of the provider before it;
    * the dead-connection-detection and connection-pool elements may be left out.
    */
   @Test
   public void defaultsApplyPerProviderAndToAbsentElements() throws Exception
   {
      String xml = "<jms><jms-provider id='cfg-a' provider-url='tcp://127.0.0.1:61719'/>"
         + "<jms-provider id='cfg-b'><provider-type vendor='generic'/></jms-provider></jms>";
      JMSConfigurationRepositoryManager.initializeConfigurationRepository(
         DomUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
      assertEquals("tcp://127.0.0.1:61719",
         JMSConfigurationRepositoryManager.getProviderConfig("cfg-a").getProviderUrl());
      assertEquals("localhost:2506",
         JMSConfigurationRepositoryManager.getProviderConfig("cfg-b").getProviderUrl());
      assertEquals(JMSConfigurationRepositoryManager.SONIC_PROVIDER,
         JMSConfigurationRepositoryManager.getProviderConfig("cfg-a").getProviderClass());
      assertEquals(-1, JMSConfigurationRepositoryManager.getConnectionPoolConfig().getMaxPooled());
      assertEquals(3600000L,
         JMSConfigurationRepositoryManager.getConnectionPoolConfig().getIdleTimeout());
   }
}
