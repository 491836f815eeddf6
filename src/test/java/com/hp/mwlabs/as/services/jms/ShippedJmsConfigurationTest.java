/*
 * Starts an embedded broker on port 61710 and a kernel from the shipped
 * src/main/resources/server.xml, then checks each configured connection factory and destination by
 * looking it up through the kernel's ReferenceResolver and carrying one text message. The lookups
 * and message exchanges use static helpers of JMSProviderServiceTest. The finally block stops the
 * kernel before the broker.
 */
package com.hp.mwlabs.as.services.jms;

import static org.junit.Assert.assertEquals;

import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.csf.ServiceManagerImpl;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.File;
import java.lang.reflect.Method;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * The shipped server configuration, as the README starts it, with the broker on
 * 127.0.0.1:61710: the configured names resolve, and a queue and a topic carry messages with the
 * configured user (the broker lets no other in).
 */
public class ShippedJmsConfigurationTest
{
   @Test
   public void configuredNamesServeQueuesAndTopics() throws Exception
   {
      BrokerService broker = JMSProviderServiceTest.startBroker(61710);
      ServiceKernel kernel =
         new ServiceKernel(new File("src/main/resources/server.xml").toURI().toURL());
      kernel.start();
      try
      {
         // acquireService is not public, so reflection with setAccessible is how the test reaches
         // the resolver the kernel built; renaming that method breaks this test at run time, not
         // at compile time.
         Method acquire = ServiceManagerImpl.class.getDeclaredMethod("acquireService",
            new Class[] { Class.class });
         acquire.setAccessible(true);
         ReferenceResolver resolver = (ReferenceResolver)acquire.invoke(
            kernel.getServiceManager(), new Object[] { ReferenceResolver.class });

         // Only this lookup passes "Container" as the last argument; every other lookup here
         // passes null.
         QueueConnection conn = ((QueueConnectionFactory)JMSProviderServiceTest.lookup(resolver,
            "jms/QueueConnectionFactory", QueueConnectionFactory.class, "Container"))
            .createQueueConnection();
         Queue orders =
            (Queue)JMSProviderServiceTest.lookup(resolver, "jms/Orders", Queue.class, null);
         assertEquals("order", JMSProviderServiceTest.sendAndReceive(conn, orders, "order"));
         // Each queue exchange closes its own connection, and the variable is reused for the
         // second queue factory below.
         conn.close();

         TopicConnectionFactory tcf = (TopicConnectionFactory)JMSProviderServiceTest.lookup(
            resolver, "jms/TopicConnectionFactory", TopicConnectionFactory.class, null);
         Topic news = (Topic)JMSProviderServiceTest.lookup(resolver, "jms/News", Topic.class, null);
         // publishAndReceive takes the factory rather than an open connection, so no topic
         // connection is closed here.
         assertEquals("news", JMSProviderServiceTest.publishAndReceive(tcf, news, "news"));

         // The second queue factory and its queue go through the same send-and-receive path, so
         // both configured queue entries are exercised against the one broker.
         conn = ((QueueConnectionFactory)JMSProviderServiceTest.lookup(resolver,
            "jms/SonicQueueConnectionFactory", QueueConnectionFactory.class, null))
            .createQueueConnection();
         Queue sonicOrders =
            (Queue)JMSProviderServiceTest.lookup(resolver, "jms/SonicOrders", Queue.class, null);
         assertEquals("sonic", JMSProviderServiceTest.sendAndReceive(conn, sonicOrders, "sonic"));
         conn.close();
      }
      finally
      {
         kernel.stop();
         JMSProviderServiceTest.stopBroker(broker);
      }
   }
}
