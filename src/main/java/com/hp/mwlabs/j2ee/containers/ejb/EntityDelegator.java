package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;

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
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * The client object of an entity bean's home, remote or local interface, as a dynamic proxy (it
 * stands for the per-bean <code>_DelegatorImpl</code> classes a code generator would make). An
 * entity's object holds only its primary key; each call goes to the home, with the bean's class
 * loader as the thread's context class loader, and hands the client only the exceptions its
 * interface declares: others reach a remote client as RemoteException and a local one as
 * EJBException.
 */
public class EntityDelegator implements InvocationHandler
{
   public static final String CLASS = EntityDelegator.class.getName();

   /**
    * @param home the bean's home
    * @param pk the entity's primary key, or null for a home
    * @param intf 1 remote, 2 local, 3 remote home, 4 local home
    */
   public EntityDelegator(EntityHomeImpl home, Object pk, int intf)
   {
      m_home = home;
      m_pk = pk;
      m_intf = intf;
   }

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
            + (m_pk == null ? "" : ":" + m_pk);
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
         if (args[0] instanceof Handle)
            m_home.remove((Handle)args[0], m_intf);
         else
            m_home.remove(args[0], m_intf);
         return null;
      }
      if (m_intf >= 3)
         return name.startsWith("create") ? m_home.create(method, args, m_intf)
            : m_home.find(method, args, m_intf);
      if (declaring != EJBObject.class && declaring != EJBLocalObject.class)
         return m_home.invoke(m_pk, method, args, m_intf);
      if (name.equals("getEJBHome"))
         return m_home.getRemoteHomeForClient();
      if (name.equals("getEJBLocalHome"))
         return m_home.getLocalHomeForClient();
      if (name.equals("getPrimaryKey"))
         return m_pk;
      if (name.equals("getHandle"))
         return new EjbHandle((EJBObject)proxy, m_home.getInterfaceClass(1));
      if (name.equals("isIdentical"))
         return Boolean.valueOf(proxy.equals(args[0]));
      return m_home.invoke(m_pk, method, args, m_intf);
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
      if (!(other instanceof EntityDelegator))
         return false;
      EntityDelegator delegator = (EntityDelegator)other;
      return delegator.m_home == m_home && delegator.m_intf == m_intf
         && (m_pk == null ? delegator.m_pk == null : m_pk.equals(delegator.m_pk));
   }

   public int hashCode()
   {
      return System.identityHashCode(m_home) + (m_pk == null ? 0 : m_pk.hashCode()) + m_intf;
   }

   /**
    * The handle of a remote home inside the server.
    */
   private static class HomeHandleImpl implements HomeHandle
   {
      HomeHandleImpl(EJBHome home)
      {
         m_remoteHome = home;
      }

      public EJBHome getEJBHome()
      {
         return m_remoteHome;
      }

      private transient EJBHome m_remoteHome;
   }

   /**
    * The EJBMetaData of an entity bean's remote home.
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
         return load(1);
      }

      public Class getPrimaryKeyClass()
      {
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
         return false;
      }

      public boolean isStatelessSession()
      {
         return false;
      }

      private Class load(int intf)
      {
         try
         {
            return m_home.getInterfaceClass(intf);
         }
         catch (ClassNotFoundException e)
         {
            throw new EJBException(e);
         }
      }

      private transient EJBHome m_remoteHome;
   }

   private EntityHomeImpl m_home;
   private Object m_pk;
   private int m_intf;
}
