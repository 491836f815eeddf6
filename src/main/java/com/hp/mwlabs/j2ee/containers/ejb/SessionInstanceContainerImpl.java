package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

/**
 * The container's object for one session bean instance, for any session bean (it stands for the
 * per-bean <code>InstanceContainer_Impl</code> classes a code generator would make).
 */
public class SessionInstanceContainerImpl extends SessionEjbBean
{
   public static final String CLASS = SessionInstanceContainerImpl.class.getName();

   public SessionInstanceContainerImpl()
   {
   }

   protected void setSessionContext(SessionBean sessionBean) throws RemoteException
   {
      sessionBean.setSessionContext(getSessionEjbContext());
   }

   /**
    * Marks the instance as discarded after a system exception: it is neither called nor removed
    * again.
    */
   public void discardBean()
   {
      m_discardedBean = true;
   }

   /**
    * Calls the instance's ejbRemove, then tells the home.
    */
   protected void processRemove() throws RemoteException, RemoveException
   {
      try
      {
         ((SessionBean)m_eBean).ejbRemove();
      }
      finally
      {
         m_removed = true;
         m_home.onAfterRemove(this);
      }
   }

   protected EjbSessionSynchronization createSessionSynchronization()
   {
      return new EjbSessionSynchronization();
   }

   public EJBObject getRemoteForClient()
   {
      return (EJBObject)((SessionHomeImpl)m_home).getObjectForClient(this, 1);
   }

   public EJBLocalObject getLocalForClient()
   {
      return (EJBLocalObject)((SessionHomeImpl)m_home).getObjectForClient(this, 2);
   }

   protected SessionEjbContext sessionContextFactory(EjbBean bean, EjbHome home,
      EjbSessionSynchronization sync)
   {
      return new SessionEjbContext(bean, home, sync);
   }

   /**
    * @return true once the instance is removed
    */
   public boolean isRemoved()
   {
      return m_removed;
   }

   private boolean m_removed;
   /**
    * The stateful instance's client objects: [1] remote, [2] local.
    */
   transient Object[] m_clientObjects = new Object[3];
}
