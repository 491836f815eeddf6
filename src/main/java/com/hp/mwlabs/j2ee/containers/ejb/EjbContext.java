/*
 * Holds a bean instance's link to its container object and home, plus per-call state that the
 * container sets and reads back: whether it must commit, and the client's transaction. The
 * EJBContext calls are answered from the home and from the transaction manager of
 * ServiceRepository. Home lookups throw IllegalStateException when the home is absent instead of
 * returning null. Security is fixed: every caller is anonymous and belongs to no role. Whether the
 * bean manages its own transactions decides whether getUserTransaction or the rollback-only calls
 * are allowed; subclasses change this through isBeanManaged.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.lang.LocalizedIllegalStateException;

import java.io.Serializable;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import com.sun.security.auth.UserPrincipal;

/**
 * The context the container gives a bean instance, with the container's state of the instance's
 * current call (the client's transaction, whether the container must commit).
 */
public abstract class EjbContext implements EJBContext, Serializable
{
   public static final String CLASS = EjbContext.class.getName();

   /**
    * @param bean the bean object, or null until {@link #hpmw_setEjbObject}
    * @param home the bean's home
    */
   protected EjbContext(EjbBean bean, EjbHome home)
   {
      // The bean may be null when the context is made before its bean object; hpmw_setEjbObject
      // fills it in later.
      m_ejbObject = bean;
      m_home = home;
   }

   public void hpmw_setEjbObject(EjbBean bean)
   {
      m_ejbObject = bean;
   }

   /**
    * @return the bean object of the context
    */
   public EjbBean getEjbBean()
   {
      return m_ejbObject;
   }

   /**
    * @return the bean's home
    */
   public EjbHome getHome()
   {
      return m_home;
   }

   public boolean isCommitRequired()
   {
      return m_commitRequired;
   }

   public void setCommitRequired(boolean commitRequired)
   {
      m_commitRequired = commitRequired;
   }

   public Transaction getClientTransaction()
   {
      return m_clientTransaction;
   }

   public void setClientTransaction(Transaction tx)
   {
      m_clientTransaction = tx;
   }

   public EJBHome getEJBHome()
   {
      // The home returns null when the bean has no remote home, and that case becomes an
      // IllegalStateException. The home is asked a second time for the value it returns.
      if (m_home.getRemoteHomeForClient() == null)
         throw new LocalizedIllegalStateException(CLASS, "noRemoteHome");
      return m_home.getRemoteHomeForClient();
   }

   public EJBLocalHome getEJBLocalHome()
   {
      if (m_home.getLocalHomeForClient() == null)
         throw new LocalizedIllegalStateException(CLASS, "noLocalHome");
      return m_home.getLocalHomeForClient();
   }

   public Properties getEnvironment()
   {
      // A new empty Properties is made on each call, so anything the bean puts into it is lost.
      return new Properties();
   }

   public Identity getCallerIdentity()
   {
      throw new LocalizedIllegalStateException(CLASS, "deprecated");
   }

   public boolean isCallerInRole(Identity role)
   {
      throw new LocalizedIllegalStateException(CLASS, "deprecated");
   }

   /**
    * The container has no security realm: every caller is the anonymous one.
    */
   public Principal getCallerPrincipal()
   {
      return ANONYMOUS;
   }

   public boolean isCallerInRole(String roleName)
   {
      return false;
   }

   public UserTransaction getUserTransaction()
   {
      // This class answers false here, so the call throws unless a subclass overrides
      // isBeanManaged for a bean-managed bean.
      if (!isBeanManaged())
         throw new LocalizedIllegalStateException(CLASS, "containerManaged");
      return ServiceRepository.getUserTransaction();
   }

   public void setRollbackOnly()
   {
      try
      {
         // getTransaction throws IllegalStateException for a bean-managed bean or when no
         // transaction is current. A SystemException becomes the unchecked EJBException because
         // this method declares no checked exception.
         getTransaction().setRollbackOnly();
      }
      catch (SystemException e)
      {
         throw new EJBException(e);
      }
   }

   public boolean getRollbackOnly()
   {
      try
      {
         int status = getTransaction().getStatus();
         // Any status before rollback, such as STATUS_ACTIVE or STATUS_COMMITTED, gives false.
         return status == Status.STATUS_MARKED_ROLLBACK || status == Status.STATUS_ROLLING_BACK
            || status == Status.STATUS_ROLLEDBACK;
      }
      catch (SystemException e)
      {
         throw new EJBException(e);
      }
   }

   public TimerService getTimerService()
   {
      throw new LocalizedIllegalStateException(CLASS, "noTimerService");
   }

   /**
    * @return true if the bean manages its transactions
    */
   protected boolean isBeanManaged()
   {
      return false;
   }

   /**
    * @return the transaction of a container-managed bean's current call
    */
   private Transaction getTransaction() throws SystemException
   {
      if (isBeanManaged())
         throw new LocalizedIllegalStateException(CLASS, "beanManaged");
      TransactionManager tm = ServiceRepository.getTransactionManager();
      // A missing transaction manager is treated like a missing transaction and leads to the
      // noTransaction error below.
      Transaction tx = tm == null ? null : tm.getTransaction();
      if (tx == null)
         throw new LocalizedIllegalStateException(CLASS, "noTransaction");
      return tx;
   }

   private static final Principal ANONYMOUS = new UserPrincipal("anonymous");
   protected EjbBean m_ejbObject;
   protected EjbHome m_home;
   private boolean m_commitRequired;
   /**
    * Transient, so it is null after deserialization, while m_commitRequired keeps its value.
    */
   private transient Transaction m_clientTransaction;
}
