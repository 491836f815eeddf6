/*
 * Runs one kernel from entity-server.xml for the class and drives the sample entity beans as an
 * in-server client. Homes come from ServiceRepository's naming context and transactions from its
 * transaction manager. Every bean method is invoked by reflection through call, which rethrows the
 * bean's own exceptions. Row values are read and written directly over JDBC on separate
 * connections, so the tests can compare what is stored with what the beans report. Each test keys
 * its rows with a System.nanoTime suffix, so rows from earlier runs do not clash.
 * containerManagedEntityOutlivesRestart replaces s_kernel, and stopServer stops whichever kernel
 * is current.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mwlabs.csf.ServiceKernel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample entity beans (samples/entity-ejb) in a kernel started from a configuration, called
 * as an in-server client; their tables are on the PostgreSQL server of the sample.
 */
public class EntityBeansTest
{
   @BeforeClass
   public static void startServer() throws Exception
   {
      s_kernel = new ServiceKernel(EntityBeansTest.class.getResource("entity-server.xml"));
      s_kernel.start();
   }

   @AfterClass
   public static void stopServer()
   {
      s_kernel.stop();
   }

   @After
   public void rollBackLeftovers() throws Exception
   {
      // Without this, a test that failed between begin and commit would leave its transaction on
      // this thread for the next test.
      if (tm().getTransaction() != null)
         tm().rollback();
   }

   /** Bean-managed entities: create, find, change, remove; load once, store at the end. */
   @Test
   public void beanManagedEntities() throws Throwable
   {
      // The nanoTime suffix makes both the key and the owner unique, so findByOwner must return
      // exactly one entity.
      String id = "t1-" + System.nanoTime();
      Object home = lookup("Account");
      Object account = call(home, "create", new Object[] { id, "Bob" + id, Integer.valueOf(100) });
      assertEquals(id, ((EJBObject)account).getPrimaryKey());
      Object found = call(home, "findByPrimaryKey", new Object[] { id });
      assertTrue(((EJBObject)found).isIdentical((EJBObject)account));
      assertEquals(1, ((Collection)call(home, "findByOwner", new Object[] { "Bob" + id })).size());

      // Inside one transaction, the first deposit loads the bean and takes it from 100 to 105. The
      // direct update to 1000 is not reloaded, so the second deposit gives 110. Nothing is stored
      // before commit, so the table reads 1000 until the commit and 110 after it.
      tm().begin();
      call(account, "deposit", new Object[] { Integer.valueOf(5) });
      setBalance(id, 1000);
      call(account, "deposit", new Object[] { Integer.valueOf(5) });
      assertEquals(1000, balanceInTable(id));
      tm().commit();
      assertEquals(110, balanceInTable(id));

      assertEquals(Boolean.TRUE, call(account, "isActivated", NONE));
      // A deposit made through the AccountReader object of the same row is not written: the table
      // stays at 110, and that instance reports isActivated false.
      Object reader = call(lookup("AccountReader"), "findByPrimaryKey", new Object[] { id });
      call(reader, "deposit", new Object[] { Integer.valueOf(7) });
      assertEquals(110, balanceInTable(id));
      assertEquals(Boolean.FALSE, call(reader, "isActivated", NONE));

      try
      {
         // depositThroughSelf calls back into the same entity. The test expects that loopback to
         // be refused with RemoteException and the balance to stay unchanged.
         call(account, "depositThroughSelf", new Object[] { Integer.valueOf(1) });
         fail("a loopback call into a non-reentrant bean");
      }
      catch (RemoteException e)
      {
      }
      assertEquals(110, balanceInTable(id));

      ((EJBObject)account).remove();
      try
      {
         // call unwraps InvocationTargetException, so the finder's ObjectNotFoundException is
         // caught as itself.
         call(home, "findByPrimaryKey", new Object[] { id });
         fail("the entity is removed");
      }
      catch (ObjectNotFoundException e)
      {
      }
   }

   /** A container-managed entity is kept in its table and found after a restart. */
   @Test
   public void containerManagedEntityOutlivesRestart() throws Throwable
   {
      String code = "t2-" + System.nanoTime();
      Object product = call(lookup("Product"), "create",
         new Object[] { code, "Widget", Integer.valueOf(3) });
      // setPrice(4) outside a transaction is kept. setPrice(99) inside one is undone by the
      // rollback, so getPrice returns 4.
      call(product, "setPrice", new Object[] { Integer.valueOf(4) });
      tm().begin();
      call(product, "setPrice", new Object[] { Integer.valueOf(99) });
      tm().rollback();
      assertEquals(Integer.valueOf(4), call(product, "getPrice", NONE));

      // Stops the kernel and starts a fresh one, so the finder has to read the row back from the
      // table. Reassigning the static field makes stopServer stop the new kernel.
      s_kernel.stop();
      s_kernel = new ServiceKernel(EntityBeansTest.class.getResource("entity-server.xml"));
      s_kernel.start();
      Object home = lookup("Product");
      product = call(home, "findByPrimaryKey", new Object[] { code });
      assertEquals("Widget", call(product, "getName", NONE));
      assertEquals(Integer.valueOf(4), call(product, "getPrice", NONE));
      ((EJBObject)product).remove();
      try
      {
         call(home, "findByPrimaryKey", new Object[] { code });
         fail("the entity is removed");
      }
      catch (ObjectNotFoundException e)
      {
      }
   }

   /** Each attribute joins, begins or runs without a transaction; rollback discards. */
   @Test
   public void transactionAttributes() throws Throwable
   {
      String id = "t3-" + System.nanoTime();
      Object account = call(lookup("Account"), "create",
         new Object[] { id, "Carol", Integer.valueOf(0) });
      // With no caller transaction, the deposit is stored at once and the table reads 1.
      call(account, "deposit", ONE);
      assertEquals(1, balanceInTable(id));

      // In the caller's transaction, deposit and depositMandatory join it and take the bean from 1
      // to 3, unstored. depositNew runs in its own transaction: it loads the stored 1, adds one
      // and commits 2. The rollback then discards the caller's 3, leaving 2 in the table and in
      // the bean.
      tm().begin();
      call(account, "deposit", ONE);
      call(account, "depositMandatory", ONE);
      assertEquals(Integer.valueOf(3), call(account, "getBalance", NONE));
      call(account, "depositNew", ONE);
      assertEquals(2, balanceInTable(id));
      tm().rollback();
      assertEquals(2, balanceInTable(id));
      assertEquals(Integer.valueOf(2), call(account, "getBalance", NONE));

      try
      {
         // TransactionRequiredException is itself a RemoteException, so this catch checks for the
         // specific type.
         call(account, "depositMandatory", ONE);
         fail("Mandatory without a transaction");
      }
      catch (TransactionRequiredException e)
      {
      }
      // Never runs when there is no transaction, which makes the table 3. Inside the transaction
      // it is refused with RemoteException, and after the rollback the table still reads 3.
      call(account, "depositNever", ONE);
      tm().begin();
      try
      {
         call(account, "depositNever", ONE);
         fail("Never in a transaction");
      }
      catch (RemoteException e)
      {
      }
      tm().rollback();
      assertEquals(3, balanceInTable(id));

      try
      {
         // The deposit in depositAndFail is discarded with the system exception, so both the table
         // and the bean stay at 3.
         call(account, "depositAndFail", ONE);
         fail("a system exception");
      }
      catch (RemoteException e)
      {
      }
      assertEquals(3, balanceInTable(id));
      assertEquals(Integer.valueOf(3), call(account, "getBalance", NONE));
   }

   /**
    * NotSupported called in a transaction runs without it and resumes it; the caller's own bean
    * object stays its cached one (not dropped under the caller's key).
    */
   @Test
   public void notSupportedKeepsTheCallersBean() throws Throwable
   {
      String id = "t4-" + System.nanoTime();
      Object account = call(lookup("Account"), "create",
         new Object[] { id, "Dan", Integer.valueOf(0) });
      tm().begin();
      // The caller's deposit brings its bean to 1, unstored. depositNotSupported runs with no
      // transaction: it loads the stored 0 and stores 10. The caller's transaction is then
      // resumed, and its cached bean still reads 1. After the rollback, the bean reads the stored
      // 10.
      Transaction tx = tm().getTransaction();
      call(account, "deposit", ONE);
      call(account, "depositNotSupported", new Object[] { Integer.valueOf(10) });
      assertEquals(10, balanceInTable(id));
      assertSame(tx, tm().getTransaction());
      assertEquals(Integer.valueOf(1), call(account, "getBalance", NONE));
      tm().rollback();
      assertEquals(Integer.valueOf(10), call(account, "getBalance", NONE));
   }

   /**
    * The bean's java: context is unset after the container stores it; the remote home's
    * removal of a missing entity gets the remote NoSuchObjectException.
    */
   @Test
   public void unsetsTheBeanContextAndRemovesAMissingEntityRemotely() throws Throwable
   {
      String id = "t5-" + System.nanoTime();
      Object home = lookup("Account");
      Object account = call(home, "create", new Object[] { id, "Eve", Integer.valueOf(0) });
      call(account, "deposit", ONE);
      try
      {
         // After the bean call returns, no java:comp/env entry of the bean may be visible on this
         // thread.
         new InitialContext().lookup("java:comp/env/jdbcUrl");
         fail("the bean's java: context is left on the caller's thread");
      }
      catch (NamingException e)
      {
      }
      ((EJBObject)account).remove();
      try
      {
         // The entity was already removed through its object, so removing it by key on the remote
         // home raises NoSuchObjectException.
         call(home, "remove", new Object[] { id });
         fail("the entity is removed");
      }
      catch (NoSuchObjectException e)
      {
      }
   }

   /**
    * An owner too long for the table cannot be stored: the transaction does not commit, and
    * RequiresNew gives the caller back its own transaction.
    */
   @Test
   public void failedStoreCommitsNothing() throws Throwable
   {
      String id = "t6-" + System.nanoTime();
      Object account = call(lookup("Account"), "create",
         new Object[] { id, "Fay", Integer.valueOf(0) });
      tm().begin();
      Transaction tx = tm().getTransaction();
      try
      {
         // "Fay" repeated 50 times is 150 characters, which cannot be stored. The caller's
         // transaction must still be current afterwards, and after the rollback the owner is still
         // "Fay".
         call(account, "rename", new Object[] { "Fay".repeat(50) });
         fail("the owner cannot be stored");
      }
      catch (RemoteException e)
      {
      }
      assertSame(tx, tm().getTransaction());
      tm().rollback();
      assertEquals("Fay", call(account, "getOwner", NONE));
   }

   /** A failing setEntityContext leaves the caller's transaction resumed. */
   @Test
   public void failingSetEntityContextResumesTheCallersTransaction() throws Exception
   {
      // Builds an instance container by hand, with the home set through its m_home field (same
      // package) and a FailingBean as the bean. setContext() then reaches setEntityContext, which
      // throws, and the caller's transaction must still be current.
      EntityHomeImpl home = new EntityHomeImpl();
      EntityInstanceContainerImpl bean = new EntityInstanceContainerImpl();
      bean.m_home = home;
      bean.setEJBBean(new FailingBean());
      bean.setContext(new EntityEjbContext(null, home, null));
      tm().begin();
      Transaction tx = tm().getTransaction();
      try
      {
         bean.setContext();
         fail("setEntityContext fails");
      }
      catch (IllegalStateException e)
      {
      }
      assertSame(tx, tm().getTransaction());
   }

   /**
    * An entity bean whose setEntityContext always throws IllegalStateException; its other
    * callbacks do nothing.
    */
   private static class FailingBean implements EntityBean
   {
      public void setEntityContext(EntityContext context)
      {
         throw new IllegalStateException("no context wanted");
      }

      public void unsetEntityContext()
      {
      }

      public void ejbRemove()
      {
      }

      public void ejbActivate()
      {
      }

      public void ejbPassivate()
      {
      }

      public void ejbLoad()
      {
      }

      public void ejbStore()
      {
      }
   }

   /**
    * Fetched on each use rather than cached, so tests see whatever ServiceRepository holds after
    * the kernel is replaced.
    */
   private static TransactionManager tm()
   {
      return ServiceRepository.getTransactionManager();
   }

   private static Object lookup(String name) throws NamingException
   {
      return ServiceRepository.getNamingContext().lookup(name);
   }

   /**
    * Each read opens its own connection outside the container's transactions, so it shows what has
    * been committed. It also asserts that the row exists.
    */
   private static int balanceInTable(String id) throws Exception
   {
      Connection connection = connect();
      try
      {
         PreparedStatement select = connection.prepareStatement(
            "select balance from hpas_entity_account where id = ?");
         select.setString(1, id);
         ResultSet row = select.executeQuery();
         assertTrue(row.next());
         return row.getInt(1);
      }
      finally
      {
         connection.close();
      }
   }

   /**
    * An update on a separate connection, which bypasses the bean and its cached state.
    */
   private static void setBalance(String id, int balance) throws Exception
   {
      Connection connection = connect();
      try
      {
         PreparedStatement update = connection.prepareStatement(
            "update hpas_entity_account set balance = ? where id = ?");
         update.setInt(1, balance);
         update.setString(2, id);
         update.executeUpdate();
      }
      finally
      {
         connection.close();
      }
   }

   private static Connection connect() throws Exception
   {
      return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/hpas", "hpas", "hpas");
   }

   /**
    * Only the first interface of the target's class is searched, and the first method matching the
    * name and argument count is used. An exception thrown by the bean method is rethrown as
    * itself, so tests can catch its exact type.
    */
   private static Object call(Object target, String name, Object[] args) throws Throwable
   {
      Method[] methods = target.getClass().getInterfaces()[0].getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         if (methods[i].getName().equals(name)
            && methods[i].getParameterTypes().length == args.length)
         {
            try
            {
               return methods[i].invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
               throw e.getTargetException();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /**
    * NONE and ONE are shared argument arrays; ONE is used for deposits of 1.
    */
   private static final Object[] NONE = new Object[0];
   private static final Object[] ONE = new Object[] { Integer.valueOf(1) };
   private static ServiceKernel s_kernel;
}
