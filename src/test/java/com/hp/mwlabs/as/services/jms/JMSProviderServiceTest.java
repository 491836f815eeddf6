/*
 * Runs the JMS provider service inside a kernel started from jms-test.xml, against an ActiveMQ
 * broker on port 61711 that admits only user hpas with password hpas. The kernel hands its
 * ServiceContext to ClientService, and from it the test acquires a ReferenceResolver and a
 * TransactionManager. Factories and destinations are then resolved by building javax.naming
 * References carrying resource.name and, when given, resource.authorization. The nested provider,
 * ping and naming classes record in static fields that they ran, and the tests assert on those
 * fields. deadConnectionsAreDroppedAndReplaced stops the broker and puts a new one in s_broker,
 * which class teardown then stops.
 */
package com.hp.mwlabs.as.services.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.HpmsInitializationConfig;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;
import com.hp.mwlabs.as.services.jms.providers.GenericProvider;
import com.hp.mwlabs.as.services.jms.providers.HpmsProvider;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS provider service in a kernel, used by a program in the server (the client service of
 * jms-test.xml) through the reference resolver, on an ActiveMQ broker that only lets user hpas in.
 */
public class JMSProviderServiceTest
{
   /** A program in the server: it keeps its service context. */
   public static class ClientService implements Service
   {
      /**
       * Static so that the test class can reach the context once the kernel has started the
       * service and called setServiceContext.
       */
      static ServiceContext s_context;

      public void setServiceContext(ServiceContext context)
      {
         s_context = context;
      }
   }

   /** A user-defined provider type. */
   public static class RecordingProvider extends GenericProvider
   {
      static boolean s_used;

      public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig config)
         throws JMSException
      {
         // The flag is set before delegating, so it records the call even if the parent fails to
         // build the factory.
         s_used = true;
         return super.getQueueConnectionFactory(config);
      }
   }

   /** A user-defined ping. */
   public static class RecordingPing extends GenericJmsPing
   {
      static int s_pings;

      public void ping(Connection connection) throws JMSException
      {
         // Counts every ping before delegating; deadConnectionsAreDroppedAndReplaced watches the
         // count grow to see the monitor run.
         s_pings++;
         super.ping(connection);
      }
   }

   /** ActiveMQ's naming, recording the service context layer seen by its lookups. */
   public static class RecordingContextFactory implements InitialContextFactory
   {
      static Object s_seen;

      public Context getInitialContext(Hashtable env) throws javax.naming.NamingException
      {
         // The ActiveMQ context is wrapped in a proxy. Only the first lookup records the
         // HpmsProvider.JMS_SERVICE_CONTEXT property found on the calling thread, and every call
         // is forwarded with the real exception unwrapped.
         final Context context = new ActiveMQInitialContextFactory().getInitialContext(env);
         return (Context)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { Context.class }, new InvocationHandler()
            {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
               {
                  if (method.getName().equals("lookup") && s_seen == null)
                     s_seen = ThreadContextManager.getContextProperty(
                        HpmsProvider.JMS_SERVICE_CONTEXT);
                  try
                  {
                     return method.invoke(context, args);
                  }
                  catch (InvocationTargetException e)
                  {
                     throw e.getTargetException();
                  }
               }
            });
      }
   }

   /** Naming that finds nothing; the lookup of "slow" waits until s_gate opens. */
   public static class EmptyContextFactory implements InitialContextFactory
   {
      /**
       * Single-use latches: s_entered tells the test that the "slow" lookup has started, and
       * s_gate holds that lookup until the test counts it down.
       */
      static CountDownLatch s_entered = new CountDownLatch(1);
      static CountDownLatch s_gate = new CountDownLatch(1);

      public Context getInitialContext(Hashtable env)
      {
         return (Context)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { Context.class }, new InvocationHandler()
            {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
               {
                  if ("slow".equals(args[0]))
                  {
                     s_entered.countDown();
                     s_gate.await();
                  }
                  // Every call ends here, so any name, including "slow" once released, fails with
                  // NameNotFoundException.
                  throw new NameNotFoundException(String.valueOf(args[0]));
               }
            });
      }
   }

   static final int PORT = 61711;
   private static BrokerService s_broker;
   private static ServiceKernel s_kernel;
   private static ReferenceResolver s_resolver;
   private static TransactionManager s_tm;

   @BeforeClass
   public static void startServer() throws Exception
   {
      s_broker = startBroker(PORT);
      s_kernel = new ServiceKernel(JMSProviderServiceTest.class.getResource("jms-test.xml"));
      s_kernel.start();
      // ClientService.s_context is read only after s_kernel.start(), by which time the kernel has
      // set it.
      s_resolver = (ReferenceResolver)ClientService.s_context.acquireService(
         ReferenceResolver.class, -1, null);
      s_tm = (TransactionManager)ClientService.s_context.acquireService(
         TransactionManager.class, -1, null);
   }

   @AfterClass
   public static void stopServer() throws Exception
   {
      // Services acquired from the client's context are released before the kernel is stopped.
      ClientService.s_context.releaseService(s_resolver);
      ClientService.s_context.releaseService(s_tm);
      s_kernel.stop();
      stopBroker(s_broker);
   }

   /**
    * Starts an in-memory broker on 127.0.0.1 that lets in user hpas, password hpas, only.
    */
   public static BrokerService startBroker(int port) throws Exception
   {
      BrokerService broker = new BrokerService();
      // The broker name carries the port, and no shutdown hook is installed, so stopping is left
      // to stopBroker.
      broker.setBrokerName("test" + port);
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.setUseShutdownHook(false);
      broker.addConnector("tcp://127.0.0.1:" + port);
      // The filter rejects a connection unless both user name and password equal hpas, by throwing
      // SecurityException; clients see this as a JMSException, as
      // applicationAuthorizationUsesTheApplicationsUser expects.
      broker.setPlugins(new BrokerPlugin[] { new BrokerPlugin()
         {
            public Broker installPlugin(Broker next)
            {
               return new BrokerFilter(next)
               {
                  public void addConnection(ConnectionContext context, ConnectionInfo info)
                     throws Exception
                  {
                     if (!"hpas".equals(info.getUserName()) || !"hpas".equals(info.getPassword()))
                        throw new SecurityException("refused: " + info.getUserName());
                     super.addConnection(context, info);
                  }
               };
            }
         } });
      broker.start();
      // Waiting here lets callers connect as soon as startBroker returns; stopBroker likewise
      // waits until the broker is fully down.
      broker.waitUntilStarted();
      return broker;
   }

   public static void stopBroker(BrokerService broker) throws Exception
   {
      broker.stop();
      broker.waitUntilStopped();
   }

   static Object lookup(ReferenceResolver resolver, String name, Class type, String auth)
   {
      // The Reference's class name is the requested interface; resource.authorization is added
      // only when given, for example "Application" or "Container".
      Reference ref = new Reference(type.getName());
      ref.add(new StringRefAddr("resource.name", name));
      if (auth != null)
         ref.add(new StringRefAddr("resource.authorization", auth));
      return resolver.resolve(ref, null);
   }

   private static Object lookup(String name, Class type, String auth)
   {
      return lookup(s_resolver, name, type, auth);
   }

   /** Sends a text on a queue and receives it back, on a started connection. */
   static String sendAndReceive(QueueConnection conn, Queue queue, String text)
      throws JMSException
   {
      // A connection delivers no messages until it is started. The sending session is closed, and
      // the message is read back on a new session with a 5-second timeout.
      conn.start();
      QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createSender(queue).send(session.createTextMessage(text));
      session.close();
      return receive(conn, queue, 5000);
   }

   static String receive(QueueConnection conn, Queue queue, long timeout) throws JMSException
   {
      QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      try
      {
         TextMessage message = (TextMessage)session.createReceiver(queue).receive(timeout);
         // A timeout gives a null message, which is returned as null; tests use this to assert
         // that nothing arrived.
         return message == null ? null : message.getText();
      }
      finally
      {
         session.close();
      }
   }

   static String publishAndReceive(TopicConnectionFactory tcf, Topic topic, String text)
      throws JMSException
   {
      TopicConnection conn = tcf.createTopicConnection();
      try
      {
         conn.start();
         TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
         // The subscriber is created before publishing, because a non-durable subscriber receives
         // only messages published after it exists.
         TopicSubscriber subscriber = session.createSubscriber(topic);
         session.createPublisher(topic).publish(session.createTextMessage(text));
         TextMessage message = (TextMessage)subscriber.receive(5000);
         return message == null ? null : message.getText();
      }
      finally
      {
         // The topic connection is closed on every path, including a failed receive.
         conn.close();
      }
   }

   private static JMSServiceConnection serviceConnection(Connection conn)
   {
      // Connections from the served factories are JMSServiceConnectionProxy instances; this
      // returns the service connection behind one, which may be a pooled one.
      return ((JMSServiceConnectionProxy)conn).getServiceConnection();
   }

   /** Application authorization: the application's user is used, the configured none. */
   @Test
   public void applicationAuthorizationUsesTheApplicationsUser() throws Exception
   {
      // With "Application" authorization, the user and password passed by the program are what
      // reach the broker, so the wrong password is refused and the right one works.
      QueueConnectionFactory qcf =
         (QueueConnectionFactory)lookup("jms/AppQCF", QueueConnectionFactory.class, "Application");
      Queue queue = (Queue)lookup("jms/Orders", Queue.class, null);
      try
      {
         sendAndReceive(qcf.createQueueConnection("hpas", "wrong"), queue, "refused");
         fail("a wrong password is let in");
      }
      catch (JMSException e)
      {
         // refused by the broker
      }
      QueueConnection conn = qcf.createQueueConnection("hpas", "hpas");
      assertEquals("application", sendAndReceive(conn, queue, "application"));
      conn.close();
   }

   /** Pooled and unpooled connections, sessions in JTA transactions. */
   @Test
   public void pooledConnectionsAndTransactedSessions() throws Exception
   {
      QueueConnectionFactory qcf =
         (QueueConnectionFactory)lookup("jms/QCF", QueueConnectionFactory.class, "Container");
      Queue queue = (Queue)lookup("jms/Tx", Queue.class, null);
      // Closing the first connection returns its service connection to the pool: the next
      // connection gets the same one, and its ActiveMQ connection is still open.
      QueueConnection first = qcf.createQueueConnection();
      JMSServiceConnection pooled = serviceConnection(first);
      first.close();
      QueueConnection conn = qcf.createQueueConnection();
      assertSame(pooled, serviceConnection(conn));
      assertFalse(((ActiveMQConnection)pooled.m_standardConn).isClosed());
      conn.start();

      // Inside a JTA transaction, a transacted session refuses a local commit or rollback with
      // JMSException, and its sends belong to the JTA transaction.
      s_tm.begin();
      QueueSession session = conn.createQueueSession(true, Session.SESSION_TRANSACTED);
      session.createSender(queue).send(session.createTextMessage("committed"));
      try
      {
         session.commit();
         fail("local commit inside a JTA transaction");
      }
      catch (JMSException e)
      {
         // refused
      }
      try
      {
         session.rollback();
         fail("local rollback inside a JTA transaction");
      }
      catch (JMSException e)
      {
         // refused
      }
      QueueSession second = conn.createQueueSession(true, Session.SESSION_TRANSACTED);
      second.createSender(queue).send(second.createTextMessage("committed too"));
      // With the transaction suspended, nothing is visible for 300 ms. Once it commits, both
      // messages arrive in the order sent, and the second session is no longer enlisted.
      Transaction tx = s_tm.suspend();
      assertNull(receive(conn, queue, 300));
      s_tm.resume(tx);
      s_tm.commit();
      assertEquals("committed", receive(conn, queue, 5000));
      assertEquals("committed too", receive(conn, queue, 5000));
      assertFalse(((JMSServiceSession)second).isEnlisted());

      s_tm.begin();
      session = conn.createQueueSession(true, Session.SESSION_TRANSACTED);
      session.createSender(queue).send(session.createTextMessage("rolled back"));
      // The session is closed before the rollback, and the rollback still discards its message.
      session.close();
      s_tm.rollback();
      assertNull(receive(conn, queue, 300));
      conn.close();

      // Without pooling, closing a connection closes its ActiveMQ connection, and the next
      // createQueueConnection gets a different service connection.
      QueueConnectionFactory unpooledFactory = (QueueConnectionFactory)lookup(
         "jms/UnpooledQCF", QueueConnectionFactory.class, "Container");
      QueueConnection unpooled = unpooledFactory.createQueueConnection();
      assertEquals("unpooled", sendAndReceive(unpooled, queue, "unpooled"));
      unpooled.close();
      assertTrue(((ActiveMQConnection)serviceConnection(unpooled).m_standardConn).isClosed());
      QueueConnection again = unpooledFactory.createQueueConnection();
      assertNotSame(serviceConnection(unpooled), serviceConnection(again));
      again.close();
   }

   /** A connection whose broker went away is dropped, and a new one made later. */
   @Test
   public void deadConnectionsAreDroppedAndReplaced() throws Exception
   {
      QueueConnectionFactory qcf = (QueueConnectionFactory)lookup("jms/PingedQCF",
         QueueConnectionFactory.class, "Container");
      Queue queue = (Queue)lookup("jms/Pinged", Queue.class, null);
      QueueConnection conn = qcf.createQueueConnection();
      JMSServiceConnection dead = serviceConnection(conn);
      assertEquals("before", sendAndReceive(conn, queue, "before"));
      conn.close();
      // Waits up to 50 times 100 ms for RecordingPing to count at least one more ping.
      int pings = RecordingPing.s_pings;
      for (int i = 0; i < 50 && RecordingPing.s_pings == pings; i++)
         Thread.sleep(100);
      assertTrue("the monitor pings", RecordingPing.s_pings > pings);

      // After the broker stops, the monitor marks the service connection invalid within about 5
      // seconds, and a new connection fails with JMSException while no broker is up.
      stopBroker(s_broker);
      for (int i = 0; i < 50 && dead.isValid(); i++)
         Thread.sleep(100);
      assertFalse(dead.isValid());
      try
      {
         qcf.createQueueConnection();
         fail("a connection without a broker");
      }
      catch (JMSException e)
      {
         // no broker: a JMSException, not a NullPointerException
      }
      // The new broker is kept in s_broker so class teardown stops it. The connection made now
      // must use a service connection other than the dead one.
      s_broker = startBroker(PORT);
      conn = qcf.createQueueConnection();
      assertNotSame(dead, serviceConnection(conn));
      assertEquals("after", sendAndReceive(conn, queue, "after"));
      conn.close();
   }

   /** The hpms, sonic (the default) and a user-defined provider type. */
   @Test
   public void providerTypes() throws Exception
   {
      // Each pair is a factory and queue of one provider type. The message text is the factory's
      // name, so each round trip is told apart.
      String[][] names = { { "jms/HpmsQCF", "jms/HpmsQueue" },
         { "jms/SonicQCF", "jms/SonicQueue" }, { "jms/UserQCF", "jms/UserQueue" } };
      for (int i = 0; i < names.length; i++)
      {
         QueueConnection conn = ((QueueConnectionFactory)lookup(names[i][0],
            QueueConnectionFactory.class, null)).createQueueConnection();
         Queue queue = (Queue)lookup(names[i][1], Queue.class, null);
         assertEquals(names[i][0], sendAndReceive(conn, queue, names[i][0]));
         conn.close();
      }
      // Afterwards the recording naming must have seen the service context layer during a lookup,
      // and RecordingProvider must have been asked for a factory.
      assertNotNull("the service_context layer", RecordingContextFactory.s_seen);
      assertTrue(RecordingProvider.s_used);
      assertEquals("queue://sonic.q", lookup("jms/SonicQueue", Queue.class, null).toString());
   }

   /** A queue and a topic through the JMS 1.1 methods of the served interfaces. */
   @Test
   public void jms11Methods() throws Exception
   {
      Queue queue = (Queue)lookup("jms/Orders", Queue.class, null);
      Topic topic = (Topic)lookup("jms/News", Topic.class, null);
      TopicConnectionFactory tcf =
         (TopicConnectionFactory)lookup("jms/TCF", TopicConnectionFactory.class, null);
      // The topic factory's own topic methods deliver a published message to a subscriber.
      assertEquals("news", publishAndReceive(tcf, topic, "news"));

      Connection conn = ((QueueConnectionFactory)lookup("jms/QCF",
         QueueConnectionFactory.class, null)).createConnection();
      conn.start();
      // A connection from a queue factory, used through the JMS 1.1 Connection and Session
      // methods, keeps the acknowledge mode it was given.
      Session session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
      assertEquals(Session.CLIENT_ACKNOWLEDGE, session.getAcknowledgeMode());
      MessageConsumer consumer = session.createConsumer(queue);
      session.createProducer(queue).send(session.createTextMessage("1.1"));
      TextMessage message = (TextMessage)consumer.receive(5000);
      assertEquals("1.1", message.getText());
      message.acknowledge();
      try
      {
         // Topic methods on a session or connection from a queue factory are refused with
         // javax.jms.IllegalStateException, not run.
         session.createTopic("news");
         fail("topic method of a queue session");
      }
      catch (IllegalStateException e)
      {
         // refused
      }
      try
      {
         conn.createDurableConnectionConsumer(topic, "d", null, null, 1);
         fail("durable consumer of a queue connection");
      }
      catch (IllegalStateException e)
      {
         // refused
      }
      conn.close();

      // The topic factory's createConnection works through the same JMS 1.1 createConsumer and
      // createProducer methods.
      Connection topicConn = tcf.createConnection();
      topicConn.start();
      Session topicSession = topicConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer subscriber = topicSession.createConsumer(topic);
      topicSession.createProducer(topic).send(topicSession.createTextMessage("1.1 news"));
      assertEquals("1.1 news", ((TextMessage)subscriber.receive(5000)).getText());
      topicConn.close();
   }

   private static HpmsProvider hpmsProvider() throws Exception
   {
      // A provider whose naming is EmptyContextFactory, so every queue lookup fails; it is
      // configured with the client service's context.
      HpmsProvider provider = new HpmsProvider();
      provider.init(new JMSProviderConfig("empty", HpmsProvider.class.getName(),
         EmptyContextFactory.class.getName(), "none", null, null));
      provider.configure(new HpmsInitializationConfig(ClientService.s_context));
      return provider;
   }

   /**
    * The hpms provider: its service context layer leaves the thread with the call that pushed
    * it, when the lookup fails and when another thread calls meanwhile.
    */
   @Test
   public void hpmsContextLayerLeavesWithItsCall() throws Exception
   {
      try
      {
         // A failed lookup must not leave the JMS_SERVICE_CONTEXT property on this thread.
         hpmsProvider().getQueue("nothere");
         fail("an unknown queue is found");
      }
      catch (JMSException e)
      {
         assertNull(ThreadContextManager.getContextProperty(HpmsProvider.JMS_SERVICE_CONTEXT));
      }

      // seen starts at "none yet", so the final assertNull passes only if the first thread's
      // handler ran and found no property on its thread.
      final HpmsProvider provider = hpmsProvider();
      final Object[] seen = { "none yet" };
      Thread first = new Thread()
      {
         public void run()
         {
            try
            {
               provider.getQueue("slow");
            }
            catch (JMSException e)
            {
               seen[0] = ThreadContextManager.getContextProperty(HpmsProvider.JMS_SERVICE_CONTEXT);
            }
         }
      };
      first.start();
      // Waits until the first thread is inside its "slow" lookup, then runs a failing lookup on
      // this thread while that one is still pending.
      EmptyContextFactory.s_entered.await();
      try
      {
         provider.getQueue("fast");
         fail("an unknown queue is found");
      }
      catch (JMSException e)
      {
         // not found
      }
      // Only now is the first thread's lookup released to fail; joining makes seen[0] safe to
      // read.
      EmptyContextFactory.s_gate.countDown();
      first.join();
      assertNull(seen[0]);
   }
}
