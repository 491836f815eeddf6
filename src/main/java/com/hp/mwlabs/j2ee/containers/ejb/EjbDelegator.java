package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.HomeHandle;

/**
 * The client object of a bean's home, remote or local interface, as a dynamic proxy (it stands
 * for the per-bean <code>_DelegatorImpl</code> classes a code generator would make). It passes
 * each call to the home, with the bean's class loader as the thread's context class loader, and
 * hands the client only the exceptions its interface declares: others reach a remote client as
 * RemoteException and a local one as EJBException. Subclasses say what the calls do for their
 * kind of bean.
 */
public abstract class EjbDelegator implements InvocationHandler
{
   public static final String CLASS = EjbDelegator.class.getName();

   /**
    * @param home the bean's home
    * @param intf 1 remote, 2 local, 3 remote home, 4 local home
    */
   protected EjbDelegator(EjbHome home, int intf)
   {
      m_home = home;
      m_intf = intf;
   }

   /**
    * @return what tells this object from the other objects of its home and interface, or null
    */
   protected abstract Object getIdentity();

   /**
    * Removes an object through its home.
    *
    * @param arg a Handle or a primary key
    */
   protected abstract void removeFromHome(Object arg) throws Throwable;

   /**
    * Calls a create or find method of the home.
    */
   protected abstract Object createOrFind(Method method, Object[] args) throws Throwable;

   /**
    * Calls a business method of the object.
    */
   protected abstract Object invokeBean(Method method, Object[] args) throws Throwable;

   /**
    * Calls <code>getPrimaryKey</code>, <code>getHandle</code> or <code>remove</code> of the
    * object.
    */
   protected abstract Object invokeObject(Object proxy, Method method, Object[] args)
      throws Throwable;

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
      if (args == null)
         args = new Object[0];
      if (method.getDeclaringClass() == Object.class)
      {
         if (method.getName().equals("equals"))
            return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
               && equals(Proxy.getInvocationHandler(args[0])));
         if (method.getName().equals("hashCode"))
            return new Integer(hashCode());
         return m_home.getDeploymentDescriptor().getEjbName() + "[" + m_intf + "]"
            + (getIdentity() == null ? "" : ":" + getIdentity());
      }
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(m_home.getEjbClassLoader());
      try
      {
         return dispatch(proxy, method, args);
      }
      catch (Throwable t)
      {
         throw declared(method, t);
      }
      finally
      {
         thread.setContextClassLoader(previous);
      }
   }

   private Object dispatch(Object proxy, Method method, Object[] args) throws Throwable
   {
      String name = method.getName();
      Class declaring = method.getDeclaringClass();
      if (declaring == EJBHome.class || declaring == EJBLocalHome.class)
      {
         if (name.equals("getHomeHandle"))
            return new HomeHandleImpl((EJBHome)proxy);
         if (name.equals("getEJBMetaData"))
            return new MetaData((EJBHome)proxy);
         removeFromHome(args[0]);
         return null;
      }
      if (m_intf >= 3)
         return createOrFind(method, args);
      if (declaring != EJBObject.class && declaring != EJBLocalObject.class)
         return invokeBean(method, args);
      if (name.equals("getEJBHome"))
         return m_home.getRemoteHomeForClient();
      if (name.equals("getEJBLocalHome"))
         return m_home.getLocalHomeForClient();
      if (name.equals("isIdentical"))
         return Boolean.valueOf(proxy.equals(args[0]));
      return invokeObject(proxy, method, args);
   }

   /**
    * @return the throwable if the method declares it or it is unchecked, else the wrapper the
    *    client's interface expects
    */
   private Throwable declared(Method method, Throwable t)
   {
      if (t instanceof RuntimeException || t instanceof Error)
         return t;
      Class[] declared = method.getExceptionTypes();
      for (int i = 0; i < declared.length; i++)
      {
         if (declared[i].isInstance(t))
            return t;
      }
      if (m_intf == 2 || m_intf == 4)
         return new EJBException((Exception)t);
      return new RemoteException(t.toString(), t);
   }

   public boolean equals(Object other)
   {
      if (other == null || other.getClass() != getClass())
         return false;
      EjbDelegator delegator = (EjbDelegator)other;
      Object identity = getIdentity();
      return delegator.m_home == m_home && delegator.m_intf == m_intf
         && (identity == null ? delegator.getIdentity() == null
            : identity.equals(delegator.getIdentity()));
   }

   public int hashCode()
   {
      Object identity = getIdentity();
      return System.identityHashCode(m_home) + (identity == null ? 0 : identity.hashCode())
         + m_intf;
   }

   /**
    * The handle of a remote home inside the server.
    */
   private static class HomeHandleImpl implements HomeHandle
   {
      HomeHandleImpl(EJBHome home)
      {
         m_home = home;
      }

      public EJBHome getEJBHome()
      {
         return m_home;
      }

      private transient EJBHome m_home;
   }

   /**
    * The EJBMetaData of a remote home.
    */
   private class MetaData implements EJBMetaData
   {
      MetaData(EJBHome home)
      {
         m_remoteHome = home;
      }

      public EJBHome getEJBHome()
      {
         return m_remoteHome;
      }

      public Class getHomeInterfaceClass()
      {
         return m_remoteHome.getClass().getInterfaces()[0];
      }

      public Class getRemoteInterfaceClass()
      {
         try
         {
            return m_home.getInterfaceClass(1);
         }
         catch (ClassNotFoundException e)
         {
            throw new EJBException(e);
         }
      }

      public Class getPrimaryKeyClass()
      {
         if (isSession())
            throw new EJBException(ResourceManager.getString(SessionEjbBean.CLASS,
               "getPrimaryKey", "Session objects have no primary key"));
         try
         {
            return m_home.getEjbClassLoader().loadClass(
               ((EntityDescriptor)m_home.getDeploymentDescriptor()).getPrimKeyClass());
         }
         catch (ClassNotFoundException e)
         {
            throw new EJBException(e);
         }
      }

      public boolean isSession()
      {
         return m_home.getDeploymentDescriptor() instanceof SessionDescriptor;
      }

      public boolean isStatelessSession()
      {
         return isSession()
            && ((SessionDescriptor)m_home.getDeploymentDescriptor()).isStateless();
      }

      private transient EJBHome m_remoteHome;
   }

   private EjbHome m_home;
   protected int m_intf;
}
