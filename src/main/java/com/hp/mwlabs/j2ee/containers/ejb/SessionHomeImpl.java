package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionBean;
import javax.security.auth.Subject;

/**
 * The home of any session bean (it stands for the per-bean <code>Home_Impl</code> classes a code
 * generator would make). A stateful bean's create makes an instance that keeps its state until it
 * is removed; a stateless bean's client object takes an instance from the home's pool for each
 * call. Each call runs the container's part around the bean method: the bean's
 * <code>java:</code> context and the transaction of the method's attribute; an application
 * exception (a checked one the method declares) still ends the transaction normally, a system
 * exception discards the instance and rolls back.
 */
public class SessionHomeImpl extends SessionEjbHome
{
   public static final String CLASS = SessionHomeImpl.class.getName();

   public SessionHomeImpl() throws RemoteException
   {
   }

   /**
    * Makes the home's client objects and, for a stateless bean, its pool of instances.
    *
    * @throws EjbContainerException if an interface cannot be loaded or the pool cannot start
    */
   public void start() throws EjbContainerException
   {
      try
      {
         setHomesForClient((EJBHome)newClientObject(3, null),
            (EJBLocalHome)newClientObject(4, null));
         if (isStateless())
         {
            m_statelessObjects[1] = newClientObject(1, null);
            m_statelessObjects[2] = newClientObject(2, null);
            m_pool = new ContainerImplObjectPoolService(new InstanceManager(), this);
         }
      }
      catch (ClassNotFoundException e)
      {
         throw new EjbContainerException(ResourceManager.formatString(CLASS, "noInterface",
            "Cannot load an interface of {0}: {1}", m_dd.getEjbName(), e.toString()));
      }
   }

   /**
    * Removes the pooled instances of a stateless bean.
    */
   public void stop()
   {
      if (m_pool != null)
         m_pool.stopPool();
   }

   /**
    * A create method of a home interface: a stateful bean gets a new instance; a stateless bean
    * has its one client object returned.
    *
    * @param name the create method's name
    * @param types its parameter types
    * @param args its arguments
    * @param intf 3 remote home, 4 local home
    * @return the client object of the bean
    * @throws Exception CreateException, an application exception of ejbCreate, or a system
    *    exception as RemoteException
    */
   public Object create(String name, Class[] types, Object[] args, int intf) throws Exception
   {
      if (isStateless())
         return m_statelessObjects[intf - 2];
      return getObjectForClient(createInstance(name, typeNames(types), args, intf), intf - 2);
   }

   /**
    * A business method, or remove, of a client object.
    *
    * @param bean the stateful instance, or null for a stateless bean
    * @param method the interface method
    * @param args its arguments
    * @param intf 1 remote, 2 local
    * @return what the method returns
    * @throws Throwable what the method throws, the container's exceptions
    */
   public Object invoke(SessionInstanceContainerImpl bean, Method method, Object[] args, int intf)
      throws Throwable
   {
      if (bean != null)
      {
         synchronized (bean)
         {
            if (bean.isRemoved() || bean.isDiscarded())
            {
               String message = ResourceManager.formatString(CLASS, "removed",
                  "The session object of {0} is removed", m_dd.getEjbName());
               if (intf == 2)
                  throw new NoSuchObjectLocalException(message);
               throw new NoSuchObjectException(message);
            }
            return call(bean, method, args, intf);
         }
      }
      try
      {
         bean = (SessionInstanceContainerImpl)m_pool.acquire();
      }
      catch (ObjectPoolException e)
      {
         Throwable cause = e.getRootCause();
         if (cause instanceof EJBException || cause instanceof RemoteException)
            throw cause;
         throw new RemoteException(cause.toString(), cause);
      }
      try
      {
         return call(bean, method, args, intf);
      }
      finally
      {
         try
         {
            m_pool.release(bean);
         }
         catch (ObjectPoolException e)
         {
            // the home was stopped during the call: its pool dropped the instance already
            m_logger.debug("releaseError", m_dd.getEjbName(), e.toString());
         }
      }
   }

   private Object call(SessionInstanceContainerImpl bean, Method method, Object[] args, int intf)
      throws Throwable
   {
      String name = method.getName();
      String[] types = typeNames(method.getParameterTypes());
      Object instance;
      try
      {
         instance = bean.onBeforeMethod(name, types, intf);
      }
      catch (Throwable t)
      {
         unsetComponentJavaContext();
         throw t;
      }
      Object result = null;
      try
      {
         if (name.equals("remove") && types.length == 0)
            bean.remove(intf);
         else
            result = getBeanMethod(method).invoke(instance, args);
      }
      catch (Throwable t)
      {
         Throwable cause = t instanceof InvocationTargetException
            ? ((InvocationTargetException)t).getTargetException() : t;
         if (isApplicationException(method, cause))
         {
            bean.onAfterMethod(name, types, intf);
            throw cause;
         }
         try
         {
            bean.onNonAppException(cause, name, types, intf);
         }
         finally
         {
            unsetComponentJavaContext();
         }
         throw cause;
      }
      bean.onAfterMethod(name, types, intf);
      return result;
   }

   /**
    * Makes an instance: its context, setSessionContext and the ejbCreate that matches the
    * create method, with the bean's <code>java:</code> context set.
    */
   private SessionInstanceContainerImpl createInstance(String name, String[] types,
      Object[] args, int intf) throws Exception
   {
      setComponentJavaContext();
      SessionInstanceContainerImpl bean = null;
      try
      {
         bean = (SessionInstanceContainerImpl)createEJBObject(
            SessionInstanceContainerImpl.class.getName(), null);
         bean.createContext();
         invokeCreate(name, types, args, intf, bean, (SessionBean)bean.getBeanInstance());
      }
      catch (CreateException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         onNonAppException(e, bean);
      }
      finally
      {
         if (bean != null && bean.getSessionEjbContext() != null)
            onAfterCreate(name, types, bean);
         else
            unsetComponentJavaContext();
      }
      return bean;
   }

   /**
    * Calls the bean's ejbCreate; a failure to find or call it is a system exception.
    */
   protected void doSessionEjbCreate(Subject user, String[] paramTypeNames, Object[] args,
      EjbBean ejbObject) throws CreateException
   {
      try
      {
         invokeEjbCreate((SessionBean)ejbObject.getBeanInstance(), paramTypeNames, args);
      }
      catch (CreateException e)
      {
         throw e;
      }
      catch (RuntimeException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new EJBException(e);
      }
   }

   /**
    * @param bean an instance
    * @param intf 1 remote, 2 local
    * @return the instance's client object, or null if the bean has no such interface
    */
   Object getObjectForClient(SessionInstanceContainerImpl bean, int intf)
   {
      if (isStateless())
         return m_statelessObjects[intf];
      synchronized (bean)
      {
         if (bean.m_clientObjects[intf] == null)
         {
            try
            {
               bean.m_clientObjects[intf] = newClientObject(intf, bean);
            }
            catch (ClassNotFoundException e)
            {
               throw new EJBException(e);
            }
         }
         return bean.m_clientObjects[intf];
      }
   }

   /**
    * @return a new client object of an interface, or null if the bean has none
    */
   private Object newClientObject(int intf, SessionInstanceContainerImpl bean)
      throws ClassNotFoundException
   {
      Class type = getInterfaceClass(intf);
      return type == null ? null : Proxy.newProxyInstance(m_ejbClassLoader, new Class[] { type },
         new SessionDelegator(this, bean, intf));
   }

   /**
    * @return the bean class's method that implements an interface method
    */
   private Method getBeanMethod(Method method) throws Exception
   {
      synchronized (m_beanMethods)
      {
         Method beanMethod = (Method)m_beanMethods.get(method);
         if (beanMethod == null)
         {
            beanMethod = getInterfaceClass(0).getMethod(method.getName(),
               method.getParameterTypes());
            m_beanMethods.put(method, beanMethod);
         }
         return beanMethod;
      }
   }

   private boolean isStateless()
   {
      return ((SessionDescriptor)m_dd).isStateless();
   }

   /**
    * Makes, checks and removes the pooled instances of a stateless bean.
    */
   private class InstanceManager implements ObjectManager
   {
      public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException
      {
         try
         {
            return new DefaultObjectDescription(createInstance("create", new String[0],
               new Object[0], 3), CLASS, null, 1, 0);
         }
         catch (Exception e)
         {
            throw new ObjectPoolException(CLASS, "cannotCreate", e);
         }
      }

      public boolean checkObject(ObjectPoolEntry entry)
      {
         return !((EjbBean)((ObjectDescription)entry).getObject()).isDiscarded();
      }

      public void destroyObject(ObjectPoolEntry entry)
      {
         destroyInstance((EjbBean)((ObjectDescription)entry).getObject());
      }
   }

   /**
    * Removes a pooled instance that is not discarded: its ejbRemove runs.
    */
   private void destroyInstance(EjbBean bean)
   {
      if (bean.isDiscarded())
         return;
      setComponentJavaContext();
      try
      {
         bean.processRemove();
      }
      catch (Exception e)
      {
         m_logger.warn("removeError", m_dd.getEjbName(), e);
      }
      finally
      {
         unsetComponentJavaContext();
      }
   }

   private transient ContainerImplObjectPoolService m_pool;
   /**
    * A stateless bean's client objects: [1] remote, [2] local.
    */
   private transient Object[] m_statelessObjects = new Object[3];
   private transient Map m_beanMethods = new HashMap();
}
