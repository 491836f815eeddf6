package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;


import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * The SessionContext of a session bean instance. It also keeps the transaction a stateful bean
 * takes part in across calls, and its session synchronization.
 */
public class SessionEjbContext extends EjbContext implements SessionContext
{
   public static final String CLASS = SessionEjbContext.class.getName();

   /**
    * @param bean the bean object, or null until hpmw_setEjbObject
    * @param home the bean's home
    * @param sync the bean's session synchronization
    */
   public SessionEjbContext(EjbBean bean, EjbHome home, EjbSessionSynchronization sync)
   {
      super(bean, home);
      m_sync = sync;
   }

   /**
    * @param accessible false while the transaction methods may not be called (during
    *    setSessionContext)
    */
   public void setTxMethodsAccessible(boolean accessible)
   {
      m_txMethodsAccessible = accessible;
   }

   public Transaction getBeanTransaction()
   {
      return m_beanTransaction;
   }

   public void setBeanTransaction(Transaction tx)
   {
      m_beanTransaction = tx;
   }

   public EjbSessionSynchronization getSessionSynchronization()
   {
      return m_sync;
   }

   public EJBObject getEJBObject()
   {
      EJBObject object = ((SessionEjbBean)m_ejbObject).getRemoteForClient();
      if (object == null)
         throw new LocalizedIllegalStateException(CLASS, "noRemote");
      return object;
   }

   public EJBLocalObject getEJBLocalObject()
   {
      EJBLocalObject object = ((SessionEjbBean)m_ejbObject).getLocalForClient();
      if (object == null)
         throw new LocalizedIllegalStateException(CLASS, "noLocal");
      return object;
   }

   public MessageContext getMessageContext()
   {
      throw new LocalizedIllegalStateException(CLASS, "noMessageContext");
   }

   public UserTransaction getUserTransaction()
   {
      checkTxMethodsAccessible();
      return super.getUserTransaction();
   }

   public void setRollbackOnly()
   {
      checkTxMethodsAccessible();
      super.setRollbackOnly();
   }

   public boolean getRollbackOnly()
   {
      checkTxMethodsAccessible();
      return super.getRollbackOnly();
   }

   protected boolean isBeanManaged()
   {
      return ((SessionDescriptor)m_home.getDeploymentDescriptor()).isBeanManagedTransaction();
   }

   private void checkTxMethodsAccessible()
   {
      if (!m_txMethodsAccessible)
         throw new LocalizedIllegalStateException(CLASS, "txMethodsNotAccessible");
   }

   private EjbSessionSynchronization m_sync;
   private boolean m_txMethodsAccessible = true;
   private transient Transaction m_beanTransaction;
}
