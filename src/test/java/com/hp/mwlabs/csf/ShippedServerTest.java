/*
 * Starts an embedded broker on port 61710, then the kernel from the shipped server.xml; tearDown
 * stops them in the reverse order. Each test fetches a page of the sample web application over
 * HTTP on port 18080 and looks for key=value fragments in the text. Only the presence of each
 * fragment is checked, not its order or any other content.
 */
package com.hp.mwlabs.csf;

import com.hp.mwlabs.as.services.jms.JMSProviderServiceTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

/**
 * The shipped configuration as the README starts it, with the broker on 127.0.0.1:61710: the
 * sample servlets use the server-wide libraries and call the sample beans.
 */
public class ShippedServerTest extends TestCase
{
   private BrokerService m_broker;
   private ServiceKernel m_kernel;

   protected void setUp() throws Exception
   {
      // The broker has to be listening before the kernel starts, because the kernel's
      // configuration refers to it.
      m_broker = JMSProviderServiceTest.startBroker(61710);
      m_kernel = new ServiceKernel(new File("src/main/resources/server.xml").toURI().toURL());
      m_kernel.start();
   }

   protected void tearDown() throws Exception
   {
      m_kernel.stop();
      JMSProviderServiceTest.stopBroker(m_broker);
   }

   private static String get(String path) throws Exception
   {
      // URL.openStream throws for an HTTP error status, so a failing servlet fails the test with
      // an exception and not with an assertion.
      InputStream in = new URL("http://127.0.0.1:18080" + path).openStream();
      byte[] bytes = in.readAllBytes();
      in.close();
      // The whole body is read and decoded as UTF-8.
      return new String(bytes, "UTF-8");
   }

   public void testServletUsesClassesOfFolderJarAndZipLibraries() throws Exception
   {
      String page = get("/sample/libraries");
      // Each check passes the page as its message, so a failure shows the full response.
      assertTrue(page, page.indexOf("folder=from the folder library, loaded by "
         + "com.hp.mwlabs.as.services.classloader.LibraryClassLoader") >= 0);
      assertTrue(page, page.indexOf("jar=from the jar library") >= 0);
      assertTrue(page, page.indexOf("zip=from the zip library") >= 0);
      assertTrue(page, page.indexOf("package=samples.ejb 1.0") >= 0);
   }

   public void testServletCallsSessionBeansThroughItsEnvironment() throws Exception
   {
      String page = get("/sample/beans?name=World");
      String[] expected = { "title=Sample beans", "greet=Hello, World", "bean.maxCount=5",
         "bean.queueConnectionFactory=com.hp.mwlabs.as.services.jms."
            + "JMSServiceQueueConnectionFactory", "bean.mbeanServer.defaultDomain=",
         "systemException=java.rmi.RemoteException", "counter.afterCommit=11",
         "counter.afterRollback=11", "teller.commit=12", "teller.rollback=12" };
      // Each expected fragment must appear somewhere in the page. The same fragment matching
      // twice, or text in between, goes unnoticed.
      for (int i = 0; i < expected.length; i++)
         assertTrue(page, page.indexOf(expected[i]) >= 0);
   }
}
