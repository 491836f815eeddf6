/*
 * Runs the EJB container inside a kernel started from ejb-server.xml, next to an in-memory
 * ActiveMQ broker, and drives the deployed beans as an in-server client. Before the kernel starts,
 * a one-bean jar answering "1" is compiled and written where the server deploys it, and later
 * tests rebuild it to see redeployment. Before each test a java: context is built from the CLIENT
 * web-app descriptor and set on the JNDI context manager, so that InitialContext lookups under
 * java:comp/env resolve through its env-entry, ejb-refs and resource-ref. Beans are reached only
 * through the reflective call helper, and after each test the context is unset and any transaction
 * still open on the thread is rolled back.
 */
package com.hp.mwlabs.as.services.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.naming.java.EnvironmentDescriptor;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.tools.ToolProvider;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.UserTransaction;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The EJB container in a kernel started from a configuration: the sample ejb-jar and a bean
 * jar built here are deployed; the test is an in-server client that reaches the beans through
 * the ejb-refs of its own java: context, as a servlet does.
 */
public class EjbContainerServiceTest
{
   @BeforeClass
   public static void startServer() throws Exception
   {
      // Built before the kernel starts so that the first deployment already serves version "1",
      // which deploysAndRedeploysChangedJar checks before rebuilding.
      buildVersionJar("1");
      s_broker = new BrokerService();
      s_broker.setPersistent(false);
      s_broker.setUseJmx(false);
      s_broker.addConnector("tcp://127.0.0.1:61713");
      s_broker.start();
      // The configuration is the classpath resource beside this class; the broker above is started
      // first and stopped last.
      s_kernel = new ServiceKernel(EjbContainerServiceTest.class.getResource("ejb-server.xml"));
      s_kernel.start();
   }

   @AfterClass
   public static void stopServer()
   {
      // The kernel is stopped before the broker, and an exception from stopping the broker is
      // dropped so class teardown still completes.
      s_kernel.stop();
      try
      {
         s_broker.stop();
      }
      catch (Exception e)
      {
      }
   }

   @Before
   public void setClientContext() throws Exception
   {
      // The descriptor is parsed anew for each test, and the anonymous EnvironmentDescriptor hands
      // this element to the context factory.
      final Element env = DomUtils.parse(new ByteArrayInputStream(CLIENT.getBytes("UTF-8")))
         .getDocumentElement();
      // The context belongs to an application named "client" and carries the repository's
      // UserTransaction, which is what the lookup of java:comp/UserTransaction below returns.
      m_client = J2EEContextFactory.createContext(new EnvironmentDescriptor()
      {
         public Element getEnvironmentElement()
         {
            return env;
         }
      }, null, new Application("client", null), ServiceRepository.getUserTransaction(), null);
      // Must come before the InitialContext lookup below, since java: names on this thread resolve
      // through the context set here.
      ServiceRepository.getJndiContextManager().setContext(m_client);
      m_tm = ServiceRepository.getTransactionManager();
      m_ut = (UserTransaction)new InitialContext().lookup("java:comp/UserTransaction");
   }

   @After
   public void unsetClientContext() throws Exception
   {
      ServiceRepository.getJndiContextManager().unsetContext(m_client);
      // A test that fails inside m_ut.begin() leaves its transaction on this thread; rolling it
      // back keeps the next test from running inside it.
      if (m_tm.getTransaction() != null)
         m_tm.rollback();
   }

   /** The deployed homes are bound, and a rebuilt bean jar is picked up. */
   @Test
   public void deploysAndRedeploysChangedJar() throws Throwable
   {
      // The home is also bound under its plain name in the server's naming context, apart from the
      // client's ejb/Counter reference.
      assertTrue(ServiceRepository.getNamingContext().lookup("Counter") instanceof EJBHome);
      assertEquals("1", call(create("ejb/Version"), "version", NONE));
      // The rebuilt jar is not assumed to be deployed at once, so the call is repeated every 100
      // ms until it answers "2", failing after 10 seconds.
      buildVersionJar("2");
      long deadline = System.currentTimeMillis() + 10000;
      while (!"2".equals(call(create("ejb/Version"), "version", NONE)))
      {
         assertTrue("the rebuilt jar is not picked up", System.currentTimeMillis() < deadline);
         Thread.sleep(100);
      }
   }

   /** Stateless and stateful beans, create with a primitive, remove, handles. */
   @Test
   public void callsStatelessAndStatefulBeans() throws Throwable
   {
      // ejb/GreeterLocal is an ejb-local-ref linked as "sample.jar#Greeter", so the same bean is
      // reached through its local interface.
      assertEquals("Hello, World", call(create("ejb/Greeter"), "greet", new Object[] { "World" }));
      assertEquals("Hello, local", call(create("ejb/GreeterLocal"), "greet",
         new Object[] { "local" }));

      EJBHome home = (EJBHome)lookup("ejb/Counter");
      // The home handle must give back the very same home object, not an equal one.
      assertSame(home, home.getHomeHandle().getEJBHome());
      assertTrue(!home.getEJBMetaData().isStatelessSession());
      // call passes the Integer through Method.invoke, which unboxes it when create declares an
      // int. Each stateful object keeps its own count: one starts at 5 and increments to 6 and
      // then 7, while two starts at 10 and gives 11.
      EJBObject one = (EJBObject)call(home, "create", new Object[] { new Integer(5) });
      EJBObject two = (EJBObject)call(home, "create", new Object[] { new Integer(10) });
      assertEquals(new Integer(6), call(one, "increment", NONE));
      assertEquals(new Integer(7), call(one, "increment", NONE));
      assertEquals(new Integer(11), call(two, "increment", NONE));
      assertTrue(one.isIdentical(one.getHandle().getEJBObject()));
      assertTrue(!one.isIdentical(two));
      // After remove, any call on the object must raise NoSuchObjectException, which call rethrows
      // unwrapped.
      one.remove();
      try
      {
         call(one, "getValue", NONE);
         fail("a removed stateful object is gone");
      }
      catch (NoSuchObjectException e)
      {
      }
      assertEquals(new Integer(11), call(two, "getValue", NONE));
      // Removing through the home with the object's handle has the same effect as removing the
      // object itself.
      home.remove(two.getHandle());
      try
      {
         call(two, "getValue", NONE);
         fail("a stateful object removed through its handle is gone");
      }
      catch (NoSuchObjectException e)
      {
      }
   }

   /** Container- and bean-managed transactions and system exceptions. */
   @Test
   public void runsTransactionsOfTheAttributes() throws Throwable
   {
      // The counter starts at 0. The increment without a caller transaction leaves the committed
      // value at 1, and getCommitted, being Mandatory, refuses to run with no transaction.
      Object counter = call(lookup("ejb/Counter"), "create", new Object[] { new Integer(0) });
      call(counter, "increment", NONE);
      try
      {
         call(counter, "getCommitted", NONE);
         fail("getCommitted is Mandatory");
      }
      catch (TransactionRequiredException e)
      {
      }
      // Inside the client transaction getCommitted reads 1 and increment joins the transaction,
      // giving 2; the rollback undoes that, so getValue reads 1 again.
      m_ut.begin();
      assertEquals(new Integer(1), call(counter, "getCommitted", NONE));
      assertEquals(new Integer(2), call(counter, "increment", NONE));
      m_ut.rollback();
      assertEquals("Required joins the caller's transaction", new Integer(1),
         call(counter, "getValue", NONE));
      try
      {
         call(counter, "incrementAndFail", NONE);
         fail("the application exception reaches the client");
      }
      catch (Exception e)
      {
         // The exception class belongs to the application's class loader, so it is compared by
         // name; the value staying at 1 afterwards shows the increment was rolled back.
         assertEquals("samples.ejb.CounterException", e.getClass().getName());
      }
      assertEquals("rolled back", new Integer(1), call(counter, "getValue", NONE));

      // RequiresNew commits in a transaction of its own, so the caller's rollback leaves the fresh
      // counter at 1.
      Object fresh = call(lookup("ejb/Counter"), "create", new Object[] { new Integer(0) });
      m_ut.begin();
      call(fresh, "incrementNew", NONE);
      m_ut.rollback();
      assertEquals("RequiresNew commits its own transaction", new Integer(1),
         call(fresh, "getValue", NONE));
      // Starting at -2, incrementNew would make -1, which the bean does not commit; the call fails
      // with RemoteException, and the caller's transaction must be the current one again
      // afterwards.
      Object negative = call(lookup("ejb/Counter"), "create", new Object[] { new Integer(-2) });
      m_ut.begin();
      Transaction caller = m_tm.getTransaction();
      try
      {
         call(negative, "incrementNew", NONE);
         fail("a negative count does not commit");
      }
      catch (RemoteException e)
      {
      }
      assertSame("RequiresNew resumes the caller's transaction after its own fails", caller,
         m_tm.getTransaction());
      m_ut.rollback();

      // Both calls start from the counter at 1 and each returns 2.
      Object teller = create("ejb/Teller");
      assertEquals(new Integer(2), call(teller, "increment", new Object[] { counter, Boolean.TRUE }));
      assertEquals(new Integer(2), call(teller, "increment", new Object[] { counter, Boolean.FALSE }));

      m_ut.begin();
      Transaction client = m_tm.getTransaction();
      try
      {
         // A stateless bean that returns with its transaction still open fails the call, yet the
         // client's transaction stays current and active.
         call(teller, "leaveOpen", NONE);
         fail("a stateless bean must end its transaction");
      }
      catch (RemoteException e)
      {
      }
      assertSame(client, m_tm.getTransaction());
      assertEquals(Status.STATUS_ACTIVE, m_tm.getStatus());
      try
      {
         call(teller, "failInTransaction", NONE);
         fail("a system exception reaches the client");
      }
      catch (RemoteException e)
      {
         // This failure must not be reported as a rollback of the client's transaction, which the
         // next two assertions confirm is still active.
         assertTrue(!(e instanceof TransactionRolledbackException));
      }
      assertSame(client, m_tm.getTransaction());
      assertEquals(Status.STATUS_ACTIVE, m_tm.getStatus());
      try
      {
         // A system exception from a remote call inside the client transaction arrives as
         // TransactionRolledbackException and marks that transaction rollback-only.
         call(create("ejb/Greeter"), "fail", new Object[] { "boom" });
         fail("a system exception reaches the client");
      }
      catch (TransactionRolledbackException e)
      {
      }
      assertEquals(Status.STATUS_MARKED_ROLLBACK, m_tm.getStatus());
      m_ut.rollback();
      try
      {
         // Through the local interface and with no transaction, the same failure arrives as
         // EJBException, and afterwards no transaction is left on the thread.
         call(create("ejb/GreeterLocal"), "fail", new Object[] { "boom" });
         fail("a system exception reaches the client");
      }
      catch (EJBException e)
      {
      }
      assertNull(m_tm.getTransaction());
   }

   /** The java:comp/env of a bean and of the client. */
   @Test
   public void looksUpTheBeanEnvironment() throws Throwable
   {
      // The bean's own java:comp/env gives the env-entry maxCount as 5, an MBeanServer, the
      // Counter home and a queue connection factory; opening and closing a connection shows the
      // factory reaches the broker.
      Object greeter = create("ejb/Greeter");
      assertEquals(new Integer(5), call(greeter, "lookup", new Object[] { "maxCount" }));
      assertTrue(call(greeter, "lookup", new Object[] { "jmx/MBeanServer" }) instanceof MBeanServer);
      assertTrue(call(greeter, "lookup", new Object[] { "ejb/Counter" }) instanceof EJBHome);
      QueueConnection connection = ((QueueConnectionFactory)call(greeter, "lookup",
         new Object[] { "jms/QueueConnectionFactory" })).createQueueConnection();
      connection.close();

      // The client's own environment holds its env-entry title and the MBeanServer resource-ref
      // from CLIENT.
      assertEquals("client", lookup("title"));
      assertTrue(lookup("jmx/MBeanServer") instanceof MBeanServer);
   }

   /** Container work runs on the kernel's executor. */
   @Test
   public void runsContainerWorkOnTheExecutor() throws Exception
   {
      // The task records the name of the thread it runs on; waiting up to 5 seconds for it, the
      // name must start with "executor-".
      final BlockingQueue threads = new ArrayBlockingQueue(1);
      ServiceRepository.getExecutorManager().execute(new Executable()
      {
         public void execute()
         {
            threads.add(Thread.currentThread().getName());
         }
      });
      assertTrue(((String)threads.poll(5, TimeUnit.SECONDS)).startsWith("executor-"));
   }

   private static Object lookup(String name) throws Exception
   {
      return new InitialContext().lookup("java:comp/env/" + name);
   }

   private static Object create(String home) throws Throwable
   {
      return call(lookup(home), "create", NONE);
   }

   /**
    * Calls a method of a bean's interface by name (the sample's classes are the application's,
    * not the test's).
    */
   private static Object call(Object target, String name, Object[] args) throws Throwable
   {
      // Only the first interface of the target's class is searched. The first method with the
      // given name and number of arguments is taken, so overloads are not told apart by parameter
      // type.
      Method[] methods = target.getClass().getInterfaces()[0].getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
         {
            try
            {
               return methods[i].invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
               // The bean's own exception is rethrown, so tests can catch NoSuchObjectException,
               // TransactionRequiredException and the like directly.
               throw e.getTargetException();
            }
         }
      }
      // Reached when no method of that interface has the name with that many parameters.
      throw new NoSuchMethodException(name);
   }

   /**
    * Compiles a stateless bean whose version method returns the given text and writes it, with
    * an EJB 1.1 ejb-jar.xml, to the jar the server deploys.
    */
   private static void buildVersionJar(String version) throws IOException
   {
      // Each version gets its own directory under target/test-hot, so class files of version "1"
      // and "2" never mix.
      File dir = new File("target/test-hot/" + version);
      File source = new File(dir, "hot");
      source.mkdirs();
      write(new File(source, "Version.java"), "package hot; public interface Version extends "
         + "javax.ejb.EJBObject { String version() throws java.rmi.RemoteException; }");
      write(new File(source, "VersionHome.java"), "package hot; public interface VersionHome "
         + "extends javax.ejb.EJBHome { Version create() throws javax.ejb.CreateException, "
         + "java.rmi.RemoteException; }");
      write(new File(source, "VersionBean.java"), "package hot; public class VersionBean "
         + "implements javax.ejb.SessionBean { public void ejbCreate() {} public String version()"
         + " { return \"" + version + "\"; } public void setSessionContext(javax.ejb."
         + "SessionContext c) {} public void ejbRemove() {} public void ejbActivate() {} "
         + "public void ejbPassivate() {} }");
      // The classpath is the jar or directory that holds javax.ejb.EJBObject, which is all the
      // three sources refer to besides java.rmi.
      String classpath = new File(EJBObject.class.getProtectionDomain().getCodeSource()
         .getLocation().getPath()).getPath();
      // The compiler returns 0 only when all three sources compile.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] {
         "-d", dir.getPath(), "-cp", classpath, new File(source, "Version.java").getPath(),
         new File(source, "VersionHome.java").getPath(),
         new File(source, "VersionBean.java").getPath() }));
      // The jar is written to hot.tmp first and then moved over hot.jar, so hot.jar is replaced
      // only by a finished jar.
      File jar = new File("target/test-hot/hot.jar");
      File temp = new File("target/test-hot/hot.tmp");
      JarOutputStream out = new JarOutputStream(new FileOutputStream(temp));
      String[] names = { "Version", "VersionHome", "VersionBean" };
      for (int i = 0; i < names.length; i++)
      {
         out.putNextEntry(new JarEntry("hot/" + names[i] + ".class"));
         out.write(Files.readAllBytes(new File(source, names[i] + ".class").toPath()));
      }
      out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
      out.write(VERSION_EJB_JAR.getBytes("UTF-8"));
      out.close();
      // previous is 0 when no jar exists yet. Setting the time to at least previous + 1000 makes
      // it always later than before: with previous at 10000 ms and now at 10500, it becomes 11000.
      long previous = jar.lastModified();
      Files.move(temp.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      jar.setLastModified(Math.max(System.currentTimeMillis(), previous + 1000));
   }

   private static void write(File file, String text) throws IOException
   {
      Files.write(file.toPath(), text.getBytes("UTF-8"));
   }

   /**
    * The argument array for calls to methods without parameters.
    */
   private static final Object[] NONE = new Object[0];
   /**
    * The descriptor packed into the rebuilt jar: one stateless session bean named Version with
    * container-managed transactions.
    */
   private static final String VERSION_EJB_JAR = "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC "
      + "\"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" "
      + "\"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">\n<ejb-jar><enterprise-beans><session>"
      + "<ejb-name>Version</ejb-name><home>hot.VersionHome</home><remote>hot.Version</remote>"
      + "<ejb-class>hot.VersionBean</ejb-class><session-type>Stateless</session-type>"
      + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>";
   /**
    * The client's environment: the env-entry title, Greeter linked by name, GreeterLocal by a
    * jar-qualified link, three ejb-refs given only by name, and the MBeanServer resource-ref.
    */
   private static final String CLIENT = "<web-app>"
      + "<env-entry><env-entry-name>title</env-entry-name><env-entry-type>java.lang.String"
      + "</env-entry-type><env-entry-value>client</env-entry-value></env-entry>"
      + "<ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name><ejb-link>Greeter</ejb-link></ejb-ref>"
      + "<ejb-local-ref><ejb-ref-name>ejb/GreeterLocal</ejb-ref-name><ejb-link>sample.jar#Greeter"
      + "</ejb-link></ejb-local-ref>"
      + "<ejb-ref><ejb-ref-name>ejb/Counter</ejb-ref-name></ejb-ref>"
      + "<ejb-ref><ejb-ref-name>ejb/Teller</ejb-ref-name></ejb-ref>"
      + "<ejb-ref><ejb-ref-name>ejb/Version</ejb-ref-name></ejb-ref>"
      + "<resource-ref><res-ref-name>jmx/MBeanServer</res-ref-name><res-type>"
      + "javax.management.MBeanServer</res-type><res-auth>Container</res-auth></resource-ref>"
      + "</web-app>";

   /**
    * The kernel and broker live for the whole class; the three instance fields are filled again
    * before each test.
    */
   private static ServiceKernel s_kernel;
   private static BrokerService s_broker;
   private JavaContext m_client;
   private TransactionManager m_tm;
   private UserTransaction m_ut;
}
