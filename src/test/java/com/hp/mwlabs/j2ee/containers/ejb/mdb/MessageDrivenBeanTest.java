/*
 * Runs the sample message-driven beans end to end and checks their descriptors, settings and
 * cleanup. Class setup copies the sample archive to a writable place, starts a broker in this JVM,
 * and then starts a service kernel from mdb-server.xml that deploys the beans. The delivery tests
 * act as an outside Client that sends to the broker and reads answers from its own temporary reply
 * queue. The kernel and broker sit in static fields shared by all tests, and some tests stop and
 * restart them, so each test must leave both running. The remaining tests build descriptors, the
 * manager, a bean and a server session pool directly.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.services.jms.JMSProviderServiceTest;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession.ServerSessionPool;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_NotSupported;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_Required;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Properties;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.transaction.TransactionManager;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message-driven beans of the sample ejb-jar (target/samples/mdb-ejb, copied so that the
 * test can touch it) in a kernel started from a configuration, with a broker in this JVM; the
 * test sends messages as a user does, straight to the broker, and reads the beans' answers.
 */
public class MessageDrivenBeanTest
{
   /**
    * The copy comes first because a later test changes the copied ejb-jar.xml, and the broker is
    * started before the kernel so that the deployed beans find it.
    */
   @BeforeClass
   public static void startServer() throws Exception
   {
      copy(new File("target/samples/mdb-ejb").toPath(), ARCHIVE.toPath());
      s_broker = JMSProviderServiceTest.startBroker(PORT);
      startKernel();
   }

   @AfterClass
   public static void stopServer() throws Exception
   {
      // s_kernel is null when undeploysWithApplicationAndServer stopped the kernel and its restart
      // did not get as far as assigning a new one.
      if (s_kernel != null)
         s_kernel.stop();
      JMSProviderServiceTest.stopBroker(s_broker);
   }

   /** A queue message reaches TaskBean through its listener, a topic message NewsBean
    *  through the connection consumer, as the run-as role; the selector keeps spam out. */
   @Test
   public void deliversToListenerAndConnectionConsumer() throws Exception
   {
      Client client = new Client();
      try
      {
         client.send(TASKS, "hello", null);
         assertEquals("TaskBean (run as worker) took: hello", client.answer(WAIT));
         // The spam message goes first: had the selector let it through, the next answer would be
         // its reply instead of headline's.
         client.send(NEWS, "buy now", "spam");
         client.send(NEWS, "headline", "world");
         assertEquals("NewsBean (run as reader) took: headline", client.answer(WAIT));
         // A 500 ms receive that returns null shows that no further answer, such as one to the
         // spam message, was sent.
         assertNull(client.answer(500));
      }
      finally
      {
         client.close();
      }
   }

   /** A Required bean that fails gets the message again, its answer rolled back, as
    *  does a bean-managed one with the transaction it left open; a NotSupported bean's answer
    *  stays, and it gets the message again too. */
   @Test
   public void redeliversWhatAFailingBeanGot() throws Exception
   {
      Client client = new Client();
      try
      {
         // Only one answer is expected, and it carries the redelivery mark, so the reply sent
         // during the failed first delivery must have been rolled back.
         client.send(TASKS, "fail once", null);
         assertEquals("TaskBean (run as worker) took: fail once (delivered again)",
            client.answer(WAIT));
         client.send(new ActiveMQQueue("audit"), "fail audit", null);
         assertEquals("AuditBean (run as auditor) took: fail audit (delivered again)",
            client.answer(WAIT));
         client.send(NEWS, "fail news", "world");
         // The original's answer must come before the redelivery's, so the order of the two
         // replies is checked as well as both arriving.
         assertEquals("NewsBean (run as reader) took: fail news", client.answer(WAIT));
         assertEquals("NewsBean (run as reader) took: fail news (delivered again)",
            client.answer(WAIT));
         // No third answer: the redelivered message is not delivered yet again.
         assertNull(client.answer(500));
      }
      finally
      {
         client.close();
      }
   }

   /** A redeployed application's beans replace the old ones; the server's stop takes
    *  the beans' consumers and connections away, and a new start delivers again. */
   @Test
   public void undeploysWithApplicationAndServer() throws Exception
   {
      // The current consumer object is kept so that the loop can tell a redeployed consumer from
      // the old one.
      Object before = consumers(TASKS)[0];
      // Moving the descriptor's modification time two seconds ahead marks the application as
      // changed; the kernel is expected to notice this and redeploy.
      new File(ARCHIVE, "META-INF/ejb-jar.xml").setLastModified(System.currentTimeMillis() + 2000);
      long deadline = System.currentTimeMillis() + WAIT;
      // The wait needs both exactly one consumer and a new object. A count alone would pass while
      // only the old consumer exists, and a new object alone would pass while old and new overlap.
      while (consumers(TASKS).length != 1 || consumers(TASKS)[0] == before)
      {
         assertTrue("not redeployed", System.currentTimeMillis() < deadline);
         Thread.sleep(100);
      }
      // s_kernel is nulled at once so that stopServer does not stop the same kernel again if an
      // assertion below fails.
      s_kernel.stop();
      s_kernel = null;
      assertEquals(0, consumers(TASKS).length);
      // Not only the consumers but every client connection of the kernel is expected to be gone
      // from the broker.
      assertEquals(0, s_broker.getBroker().getClients().length);
      startKernel();
      Client client = new Client();
      try
      {
         client.send(TASKS, "again", null);
         assertEquals("TaskBean (run as worker) took: again", client.answer(WAIT));
      }
      finally
      {
         client.close();
      }
   }

   /** The broker goes away and comes back; the beans are redeployed on a new
    *  connection and deliver again. */
   @Test
   public void redeploysAfterBrokerRestart() throws Exception
   {
      // The broker restarts on the same port while the kernel keeps running, so the beans have to
      // notice the lost connection and come back on their own.
      JMSProviderServiceTest.stopBroker(s_broker);
      s_broker = JMSProviderServiceTest.startBroker(PORT);
      Client client = new Client();
      try
      {
         client.send(TASKS, "after restart", null);
         // Three times the usual wait leaves room for the reconnect and redeployment before
         // delivery.
         assertEquals("TaskBean (run as worker) took: after restart", client.answer(3 * WAIT));
      }
      finally
      {
         client.close();
      }
   }

   /** The transaction attribute is the one the bean's own container-transaction names, and a
    *  jar without assembly descriptor gives Required, not a failed descriptor. */
   @Test
   public void readsEachBeansTransactionAttribute() throws Exception
   {
      // Both beans are built alike and only B is named by a container-transaction, so A getting
      // Required shows the attribute is looked up by bean name.
      String beans = "<enterprise-beans>" + mdb("A") + mdb("B") + "</enterprise-beans>";
      EjbJarDeploymentDescriptor jar = jar(beans + "<assembly-descriptor>"
         + "<container-transaction><method><ejb-name>B</ejb-name><method-name>*</method-name>"
         + "</method><trans-attribute>NotSupported</trans-attribute></container-transaction>"
         + "</assembly-descriptor>");
      assertEquals(Tx_MessageDriven_Required.class, attribute(jar, "A"));
      assertEquals(Tx_MessageDriven_NotSupported.class, attribute(jar, "B"));
      // The same beans with no assembly-descriptor element at all are expected to give Required,
      // not an exception.
      assertEquals(Tx_MessageDriven_Required.class, attribute(jar(beans), "A"));
   }

   /** poolIdleTimeout is a setting like the others (a string), and failover with no attempts
    *  gives up instead of failing. */
   @Test
   public void readsMessageDrivenSettings() throws Exception
   {
      // The message-driven element carries two property elements whose values are strings;
      // poolIdleTimeout must come out of them as a number.
      EjbConfigurationRepository settings = new EjbConfigurationRepository(DomUtils.parse(
         new ByteArrayInputStream(("<c><message-driven><property name='poolIdleTimeout' "
            + "value='5000'/><property name='maxAttempts' value='0'/></message-driven></c>")
            .getBytes("UTF-8"))).getDocumentElement());
      // The bean pool is reached through the class, so it is static; building a manager is what
      // applies the idle timeout to it.
      MDBManager manager = new MDBManager(settings);
      assertEquals(5000, MDBManager.getBeanPool().getIdleTimeout());
      // A real connection gives the listener something to work on; with maxAttempts 0, onException
      // must return without throwing, and the test passes by simply completing.
      Connection broken = FACTORY.createConnection("hpas", "hpas");
      manager.new MdbExceptionListener(broken, settings.getMessageConfiguration())
         .onException(new JMSException("gone"));
      broken.close();
   }

   /** A bean instance whose message's transaction cannot begin goes back to the pool; the
    *  session made for a server session that the pool cannot give is closed again. */
   @Test
   public void releasesInstanceWhenSetupFails() throws Exception
   {
      // Reads the copied archive's descriptor directly, outside the kernel.
      EjbJarDeploymentDescriptor jar = EjbJarDeploymentDescriptor.createDeploymentDescriptor(
         new FileInputStream(new File(ARCHIVE, "META-INF/ejb-jar.xml")));
      MessageDrivenEjbDeploymentDescriptor dd =
         (MessageDrivenEjbDeploymentDescriptor)jar.getBeanDescriptor("TaskBean");
      ApplicationClassLoader loader = new ApplicationClassLoader(getClass().getClassLoader());
      loader.addArchive(ARCHIVE);
      // The bean belongs to an application named setup, so its instances can be told apart in the
      // shared static pool from those the kernel created.
      MessageEjbBean bean = new MessageEjbBean(dd,
         new EjbClassLoader(loader, ARCHIVE, dd.getTypeName(), 3, false),
         ProprietaryEJBDescriptor.newDescriptor(dd, null, (Properties)null),
         new Application("setup", loader));
      TransactionManager tm = ServiceRepository.getTransactionManager();
      // A transaction already open on this thread is meant to make the bean's own begin fail.
      // onMessage(null) must still return normally, or the test fails.
      tm.begin();
      try
      {
         bean.onMessage(null);
      }
      finally
      {
         // The rollback runs in finally so that the thread holds no transaction afterwards, even
         // if onMessage throws.
         tm.rollback();
      }
      // Finding a pooled instance of the setup application shows that the instance went back to
      // the pool after the failed setup.
      Object[] pooled = MDBManager.getBeanPool().getObjects();
      Object made = null;
      for (int i = 0; i < pooled.length; i++)
         if (((ContainerMessageBean)pooled[i]).getApplicationName().equals("setup"))
            made = pooled[i];
      assertNotNull(made);
      // Acquiring with the same key returns that very instance, proving it is reused; it is
      // released again so the pool ends as it began.
      Object again = MDBManager.getBeanPool().acquireBean(
         new BeanPoolKey("setup", dd.getTypeName()), bean);
      assertSame(made, again);
      MDBManager.getBeanPool().releaseBean(again);

      // maxServerSessions 1 lets the pool hand out a single server session.
      Properties limit = new Properties();
      limit.setProperty("maxServerSessions", "1");
      ActiveMQConnection connection = (ActiveMQConnection)FACTORY.createConnection("hpas", "hpas");
      ServerSessionPool sessions = new ServerSessionPool(connection, dd,
         new EjbClassLoader(loader, ARCHIVE, dd.getTypeName(), 3, false),
         ProprietaryEJBDescriptor.newDescriptor(dd, null, limit), new Application("setup", loader));
      // The only server session is taken and never returned.
      sessions.getServerSession();
      // With the thread interrupted, the second request cannot wait for a free session and is
      // expected to end with JMSException instead of blocking.
      Thread.currentThread().interrupt();
      try
      {
         sessions.getServerSession();
         fail("the only server session is taken");
      }
      catch (JMSException e)
      {
      }
      finally
      {
         // Clears the interrupt flag so it does not carry over into later code on this thread.
         Thread.interrupted();
      }
      // Only the first server session's JMS session remains, so the one made for the refused
      // request was closed.
      assertEquals(1, connection.getConnectionStats().getSessions().length);
      connection.close();
   }

   /**
    * Wraps content in an ejb-jar root and parses it without a DOCTYPE.
    */
   private static EjbJarDeploymentDescriptor jar(String content) throws Exception
   {
      return new EjbJarDeploymentDescriptor(DomUtils.parse(new ByteArrayInputStream(
         ("<ejb-jar>" + content + "</ejb-jar>").getBytes("UTF-8"))));
   }

   /**
    * A minimal queue bean with a run-as role, enough to build a descriptor; the name is reused in
    * the class name.
    */
   private static String mdb(String name)
   {
      return "<message-driven><ejb-name>" + name + "</ejb-name><ejb-class>x." + name
         + "</ejb-class><destination-type>javax.jms.Queue</destination-type><security-identity>"
         + "<run-as><role-name>r</role-name></run-as></security-identity></message-driven>";
   }

   private static Class attribute(EjbJarDeploymentDescriptor jar, String name)
   {
      return ((MessageDrivenEjbDeploymentDescriptor)jar.getBeanDescriptor(name))
         .getTransactionAttribute().getClass();
   }

   /**
    * Lists the consumers the broker holds on a destination; the array is empty once the kernel has
    * stopped.
    */
   private static Object[] consumers(ActiveMQDestination destination) throws Exception
   {
      return s_broker.getDestination(destination).getConsumers().toArray();
   }

   /**
    * s_kernel is assigned before start, so stopServer can stop a kernel even if its start threw.
    */
   private static void startKernel() throws Exception
   {
      s_kernel = new ServiceKernel(MessageDrivenBeanTest.class.getResource("mdb-server.xml"));
      s_kernel.start();
   }

   /**
    * A user of the broker: sends texts that ask for an answer on its own reply queue.
    */
   private static class Client
   {
      /**
       * The connection is started before the consumer is created so that answers are delivered to
       * receive; the temporary reply queue lasts as long as the connection.
       */
      Client() throws JMSException
      {
         m_conn = FACTORY.createConnection("hpas", "hpas");
         m_conn.start();
         m_session = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
         m_replies = m_session.createTemporaryQueue();
         m_answers = m_session.createConsumer(m_replies);
      }

      /**
       * The reply-to header names the queue for the bean to answer on; category is set only when
       * given, and it is the property the news bean's selector tests.
       */
      void send(Destination to, String text, String category) throws JMSException
      {
         TextMessage message = m_session.createTextMessage(text);
         message.setJMSReplyTo(m_replies);
         if (category != null)
            message.setStringProperty("category", category);
         // A new producer is made for each send and is released when the connection closes.
         m_session.createProducer(to).send(message);
      }

      String answer(long wait) throws JMSException
      {
         // receive returns null when wait milliseconds pass with no message, and answer passes
         // that on; the cast expects every answer to be a TextMessage.
         Message answer = m_answers.receive(wait);
         return answer == null ? null : ((TextMessage)answer).getText();
      }

      void close() throws JMSException
      {
         // Closing the connection also closes its session and consumer and removes the temporary
         // queue.
         m_conn.close();
      }

      private Connection m_conn;
      private Session m_session;
      private Destination m_replies;
      private MessageConsumer m_answers;
   }

   /**
    * Files.walk visits a directory before its entries, so each target directory exists before
    * files are copied into it; REPLACE_EXISTING lets a rerun overwrite an earlier copy.
    */
   private static void copy(Path from, Path to) throws Exception
   {
      Stream files = Files.walk(from);
      for (Iterator it = files.iterator(); it.hasNext();)
      {
         Path file = (Path)it.next();
         Path target = to.resolve(from.relativize(file).toString());
         if (Files.isDirectory(file))
            Files.createDirectories(target);
         else
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
      }
      // Closing the stream releases the directory handles that the walk holds.
      files.close();
   }

   private static final int PORT = 61720;
   /**
    * Milliseconds, used both as a receive timeout and as the redeploy deadline.
    */
   private static final long WAIT = 10000;
   /**
    * The writable copy that the kernel deploys and that the tests read and modify.
    */
   private static final File ARCHIVE = new File("target/test-mdb/mdb-ejb");
   private static final ActiveMQConnectionFactory FACTORY =
      new ActiveMQConnectionFactory("tcp://127.0.0.1:" + PORT);
   private static final ActiveMQQueue TASKS = new ActiveMQQueue("tasks");
   private static final ActiveMQTopic NEWS = new ActiveMQTopic("news");
   private static BrokerService s_broker;
   private static ServiceKernel s_kernel;
}
