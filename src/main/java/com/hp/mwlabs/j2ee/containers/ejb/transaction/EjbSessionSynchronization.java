package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Transaction;

/**
 * Ties a session bean to the transaction it takes part in. The first call of a stateful bean, or
 * of a bean that implements {@link SessionSynchronization}, in a transaction registers this
 * object (and calls <code>afterBegin</code>); the transaction's completion calls
 * <code>beforeCompletion</code> and <code>afterCompletion</code>, with the bean's
 * <code>java:</code> context set, and frees a stateful bean for the next transaction.
 */
public class EjbSessionSynchronization extends EjbSynchronization
{
   public static final String CLASS = EjbSessionSynchronization.class.getName();

   /**
    * @param context the context of the bean
    */
   public void setSessionContext(SessionEjbContext context)
   {
      m_context = context;
   }

   public void evaluateSynchState() throws RemoteException
   {
      SessionSynchronization bean = getBean();
      if (bean == null && !((SessionDescriptor)m_context.getHome().getDeploymentDescriptor())
         .isStateful())
         return;
      try
      {
         Transaction tx = m_tm.getTransaction();
         if (tx == null || tx.equals(m_beanTx))
            return;
         tx.registerSynchronization(this);
         m_beanTx = tx;
         if (bean != null)
            bean.afterBegin();
      }
      catch (RemoteException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         m_logger.warn("registerSyncObject", e);
         throw new RemoteException(ResourceManager.formatString(CLASS, "registerSyncObject",
            "Cannot register the session synchronization: {0}", e.toString()));
      }
   }

   public void beforeCompletion()
   {
      SessionSynchronization bean = getBean();
      if (bean == null)
         return;
      EjbHome home = m_context.getHome();
      home.setComponentJavaContext();
      try
      {
         bean.beforeCompletion();
      }
      catch (RemoteException e)
      {
         throw new EJBException(e);
      }
      finally
      {
         home.unsetComponentJavaContext();
      }
   }

   public void afterCompletion(int status)
   {
      SessionSynchronization bean = getBean();
      EjbHome home = m_context.getHome();
      home.setComponentJavaContext();
      try
      {
         if (bean != null)
            bean.afterCompletion(status == Status.STATUS_COMMITTED);
      }
      catch (RemoteException e)
      {
         m_logger.warn("afterCompletion", e);
      }
      finally
      {
         home.unsetComponentJavaContext();
         m_context.setBeanTransaction(null);
         m_beanTx = null;
      }
   }

   /**
    * @return the bean instance if it implements SessionSynchronization, else null
    */
   private SessionSynchronization getBean()
   {
      Object bean = m_context == null || m_context.getEjbBean() == null ? null
         : m_context.getEjbBean().getBeanInstance();
      return bean instanceof SessionSynchronization ? (SessionSynchronization)bean : null;
   }

   private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private SessionEjbContext m_context;
}
