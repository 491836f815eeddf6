/*
 * Starts a ServiceKernel from the shipped server.xml before each test and stops it after each one.
 * The tests then check what the kernel offers: services that start in order and roll back when one
 * fails, a transaction manager and executor, an error for unoffered types, and a resource that is
 * also an MBean server. Every service is acquired through the kernel's service manager, so setUp
 * must have started the kernel first. testKernelServices and testMBeanServerResourceAndAgent stop
 * the kernel themselves, so tearDown then calls stop on a kernel that is already stopped.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.BasicExecutionContext;
import com.hp.mw.csf.Agent;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import junit.framework.TestCase;

/**
 * The server as its start command runs it: the kernel on the shipped configuration.
 */
public class ServiceKernelTest extends TestCase
{
   /**
    * By the standard MBean naming rule (class Counter, interface CounterMBean), this getter and
    * setter pair becomes the read-write attribute Count.
    */
   public interface CounterMBean
   {
      int getCount();
      void setCount(int count);
   }

   /**
    * Implements CounterMBean so it can be registered directly, and extends
    * NotificationBroadcasterSupport so the agent can attach listeners to it.
    */
   public static class Counter extends NotificationBroadcasterSupport implements CounterMBean
   {
      public int getCount()
      {
         return m_count;
      }

      public void setCount(int count)
      {
         m_count = count;
         // Every set sends one change notification whose sequence number is the new count, with a
         // zero timestamp and null old and new values. The default broadcaster delivers it on the
         // calling thread, which is why the listener test can check its queue right after
         // setAttribute.
         sendNotification(new AttributeChangeNotification(this, count, 0L, "set", "Count",
            "int", null, null));
      }

      private int m_count;
   }

   private ServiceKernel m_kernel;

   protected void setUp() throws Exception
   {
      // The path is relative, so the test must run with the project root as its working directory.
      m_kernel = new ServiceKernel(new File("src/main/resources/server.xml").toURI().toURL());
      m_kernel.start();
   }

   protected void tearDown()
   {
      m_kernel.stop();
   }

   public void testServicesStartInOrderAndStopInReverse() throws Exception
   {
      assertEquals("hpas", m_kernel.getEmbeddorName());
      // Nine is the number of services in the shipped configuration, so this must change if
      // server.xml gains or loses one.
      assertEquals(9, m_kernel.getServiceManager().getServiceCount());

      ServiceKernel kernel = new ServiceKernel(getClass().getResource("lifecycle.xml"));
      // EVENTS is static and shared across kernels, so it is cleared before the second kernel
      // starts.
      RecordingService.EVENTS.clear();
      try
      {
         kernel.start();
         fail("the broken service must fail the start");
      }
      catch (ServiceException e)
      {
      }
      // Each service is initialized and started before the next one. When "broken" fails in init,
      // the started services are stopped and destroyed in reverse order, and "broken" itself gets
      // no stop or destroy.
      assertEquals(Arrays.asList(new String[] { "init first", "start first", "init second",
         "start second", "init broken", "stop second", "destroy second", "stop first",
         "destroy first" }), RecordingService.EVENTS);
      assertEquals(0, kernel.getServiceManager().getServiceCount());
   }

   public void testKernelServices() throws Exception
   {
      ServiceManagerImpl manager = m_kernel.getServiceManager();
      TransactionManager tm = (TransactionManager)manager.acquireService(TransactionManager.class);
      tm.begin();
      assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
      tm.commit();
      assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());

      Executor executor = (Executor)manager.acquireService(Executor.class);
      // The one-slot queue carries the worker's thread name back to this thread. poll waits up to
      // five seconds and returns null if the task never ran.
      final BlockingQueue threads = new ArrayBlockingQueue(1);
      executor.execute(new Executable()
      {
         public void execute()
         {
            threads.add(Thread.currentThread().getName());
         }
      }, new BasicExecutionContext());
      // The "executor-" prefix shows the task ran on a pool thread, not on the test thread.
      assertTrue(((String)threads.poll(5, TimeUnit.SECONDS)).startsWith("executor-"));

      try
      {
         manager.acquireService(Runnable.class);
         fail("no service offers Runnable");
      }
      catch (ServiceException e)
      {
         // The failure message names the requested interface by its fully qualified name.
         assertTrue(e.getMessage().indexOf("java.lang.Runnable") >= 0);
      }

      m_kernel.stop();
      try
      {
         // The executor acquired before the stop must now refuse work with ExecutionException. A
         // null task is enough because the refusal is expected before any task runs.
         executor.execute(null, new BasicExecutionContext());
         fail("a stopped executor takes no work");
      }
      catch (ExecutionException e)
      {
      }
   }

   public void testMBeanServerResourceAndAgent() throws Exception
   {
      ReferenceResolver resolver =
         (ReferenceResolver)m_kernel.getServiceManager().acquireService(ReferenceResolver.class);
      // A name the configuration does not bind resolves to null. jmx/Server resolves to the
      // kernel's Agent, which the test then uses as an MBeanServer.
      assertNull(resolver.resolve(new Reference("javax.sql.DataSource",
         new StringRefAddr("resource.name", "jdbc/x")), null));
      Object resource = resolver.resolve(new Reference("javax.management.MBeanServer",
         new StringRefAddr("resource.name", "jmx/Server")), null);
      assertTrue(resource instanceof Agent);
      MBeanServer agent = (MBeanServer)resource;

      ObjectName dynamic = new ObjectName("test:type=Dynamic");
      ObjectName plain = new ObjectName("test:type=Plain");
      // One Counter is wrapped in a StandardMBean and the other is registered as a plain standard
      // MBean, so both registration paths are exercised.
      agent.registerMBean(new StandardMBean(new Counter(), CounterMBean.class), dynamic);
      agent.registerMBean(new Counter(), plain);
      agent.setAttribute(dynamic, new Attribute("Count", new Integer(3)));
      assertEquals(new Integer(3), agent.getAttribute(dynamic, "Count"));

      final BlockingQueue received = new ArrayBlockingQueue(10);
      NotificationListener listener = new NotificationListener()
      {
         public void handleNotification(Notification notification, Object handback)
         {
            received.add(notification);
         }
      };
      agent.addNotificationListener(plain, listener, null, null);
      agent.setAttribute(plain, new Attribute("Count", new Integer(1)));
      assertNotNull(received.poll(5, TimeUnit.SECONDS));
      // After the listener is removed, the next set must deliver nothing; isEmpty can be checked
      // at once because delivery is synchronous.
      agent.removeNotificationListener(plain, listener);
      agent.setAttribute(plain, new Attribute("Count", new Integer(2)));
      assertTrue(received.isEmpty());

      m_kernel.stop();
      MBeanServer platform = java.lang.management.ManagementFactory.getPlatformMBeanServer();
      // After stop, neither test MBean is left in the JVM's platform MBean server.
      assertFalse(platform.isRegistered(dynamic));
      assertFalse(platform.isRegistered(plain));
   }
}
