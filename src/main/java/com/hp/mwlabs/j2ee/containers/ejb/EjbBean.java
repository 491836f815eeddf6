package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EnterpriseBean;
import javax.ejb.RemoveException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The container's object for one bean instance: it holds the instance, its context and its
 * home, and runs the container's part around each method call.
 */
public abstract class EjbBean implements EjbBeanMarker, Serializable
{
   public static final String CLASS = EjbBean.class.getName();

   public EjbBean()
   {
      m_tm = ServiceRepository.getTransactionManager();
   }

   public DeploymentDescriptor getDeploymentDescriptor()
   {
      return m_home.getDeploymentDescriptor();
   }

   /**
    * @return the bean instance, or null before it is made
    */
   public Object getBeanInstance()
   {
      return m_eBean;
   }

   public EnterpriseBean getEJBBean()
   {
      return (EnterpriseBean)m_eBean;
   }

   public void setEJBBean(EnterpriseBean bean)
   {
      m_eBean = bean;
   }

   public EjbContext getEjbContext()
   {
      return m_context;
   }

   /**
    * @return true once the instance is discarded after a system exception
    */
   public boolean isDiscarded()
   {
      return m_discardedBean;
   }

   public EjbHome getHomeImplementation()
   {
      return m_home;
   }

   /**
    * @param delegator the client object that calls this bean
    */
   public void setDelegator(Object delegator)
   {
      m_delegator = delegator;
   }

   /**
    * @return the client object that calls this bean, or null
    */
   public Object getDelegator()
   {
      return m_delegator;
   }

   public void setClientTransaction(Transaction tx)
   {
      m_clientTx = tx;
   }

   public Transaction getClientTransaction()
   {
      return m_clientTx;
   }

   /**
    * Prepares a method call: the bean's <code>java:</code> context, the access check and the
    * transaction of the method's attribute.
    */
   protected void setupMethodCall(String methodName, String[] params, int intf)
      throws RemoteException
   {
      m_home.setComponentJavaContext();
      m_home.checkAccess(methodName, params, intf);
      setupMethodTransaction(methodName, params, intf);
   }

   /**
    * Ends a method call that returned or threw an application exception: the transaction of the
    * method's attribute, then the bean's <code>java:</code> context.
    *
    * @return true
    */
   public boolean onAfterMethod(String methodName, String[] params, int intf)
      throws RemoteException
   {
      try
      {
         commitMethodTransaction(methodName, params, intf);
      }
      finally
      {
         m_home.unsetComponentJavaContext();
      }
      return true;
   }

   /**
    * Handles a system exception of a method: the method's attribute rolls back and rethrows.
    */
   protected void onNonAppException(Throwable t, String methodName, String[] params, int intf)
      throws RemoteException
   {
      Method method = m_home.getMethodObject(methodName, params, intf);
      TransactionAttribute attribute = getDeploymentDescriptor().getMethodTransactionAttribute(
         method);
      attribute.rollbackOps(this, t, intf);
   }

   public abstract void setupMethodTransaction(String methodName, String[] params, int intf)
      throws RemoteException;

   public abstract void commitMethodTransaction(String methodName, String[] params, int intf)
      throws RemoteException;

   public abstract EjbHandle hpmw_getHandle() throws RemoteException;

   public abstract Object getPrimaryKey() throws RemoteException;

   public abstract void remove(int interfaceType) throws RemoteException, RemoveException;

   public abstract void discardBean();

   protected abstract void processRemove() throws RemoteException, RemoveException;

   protected EjbHome m_home;
   protected Object m_eBean;
   protected EjbContext m_context;
   protected transient TransactionManager m_tm;
   protected boolean m_discardedBean;
   protected EjbHandle m_ejbHandle;
   private transient Object m_delegator;
   private transient Transaction m_clientTx;
}
