package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TxEntityBeanProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * The home of any entity bean, bean- or container-managed (it stands for the per-bean
 * <code>Home_Impl</code> classes a code generator would make). Each call takes the bean object
 * of its primary key in the transaction the method's attribute sets up; create, find and home
 * methods take a pooled one without identity. The bean's state is loaded at its first call in a
 * transaction and stored before the transaction completes. An application exception (a checked
 * one the method declares) ends the call normally; a system exception discards the bean object
 * and rolls back.
 */
public class EntityHomeImpl extends CMPEntityEjbHome
{
   public static final String CLASS = EntityHomeImpl.class.getName();

   /**
    * The persistence manager of container-managed beans when the bean's configuration names
    * none in its <code>persistenceManager</code> property.
    */
   public static final String DEFAULT_PERSISTENCE_MANAGER =
      "com.hp.mw.j2ee.containers.ejb.persistence.cmp.JdbcPersistenceManager";

   public EntityHomeImpl() throws RemoteException
   {
   }

   /**
    * Makes the home's client objects, the persistence manager of a container-managed bean and
    * the pool of bean objects.
    */
   public void start()
   {
      m_beanInstanceClassName = isContainerManaged() ? CMPEntityEjbBean.class.getName()
         : EntityInstanceContainerImpl.class.getName();
      try
      {
         setHomesForClient((EJBHome)newClientObject(3, null),
            (EJBLocalHome)newClientObject(4, null));
         if (isContainerManaged())
         {
            Object name = getConfiguration().getProperty("persistenceManager");
            m_persistenceManager = (PersistenceManager)Class.forName(
               name == null ? DEFAULT_PERSISTENCE_MANAGER : name.toString())
               .getConstructor(new Class[] { CMPEntityEjbHome.class })
               .newInstance(new Object[] { this });
         }
      }
      catch (Exception e)
      {
         throw new EjbContainerSystemException(ResourceManager.formatString(CLASS, "startError",
            "Cannot start the home of {0}: {1}", m_dd.getEjbName(), e.toString()));
      }
      super.start();
   }

   /**
    * Removes the pooled bean objects.
    */
   public void stop()
   {
      super.stop();
   }

   public PersistenceManager getPersistenceManager()
   {
      return m_persistenceManager;
   }

   public EJBObject getRemoteProxyDelegator(Object pk) throws RemoteException
   {
      try
      {
         return (EJBObject)newClientObject(1, pk);
      }
      catch (ClassNotFoundException e)
      {
         throw new RemoteException(e.toString(), e);
      }
   }

   public EJBLocalObject getLocalProxyDelegator(Object pk) throws EJBException
   {
      try
      {
         return (EJBLocalObject)newClientObject(2, pk);
      }
      catch (ClassNotFoundException e)
      {
         throw new EJBException(e);
      }
   }

   /**
    * @return the remote client object of an entity: the reference generator's if there is one,
    *    else the home's own
    */
   public EJBObject getRemoteForClient(Object pk) throws RemoteException
   {
      return m_referenceGenerator != null ? super.getRemoteForClient(pk)
         : getRemoteProxyDelegator(pk);
   }

   /**
    * A create method of a home interface: ejbCreate, the new entity cached under its primary key
    * in the call's transaction (a container-managed one stored first), then ejbPostCreate.
    *
    * @param intf 3 remote home, 4 local home
    * @return the client object of the new entity
    */
   public Object create(Method method, Object[] args, int intf) throws Throwable
   {
      String name = method.getName();
      String[] types = typeNames(method.getParameterTypes());
      TxEntityBeanProxy proxy = new TxEntityBeanProxy(this, null);
      begin(name, types, intf, proxy);
      EntityEjbBean bean = proxy.getBean();
      Object client;
      try
      {
         EntityBean instance = (EntityBean)bean.getBeanInstance();
         String suffix = name.substring("create".length());
         Object pk = call(beanMethod("ejbCreate" + suffix, method), instance, args);
         if (isContainerManaged())
         {
            bean.setPrimaryKey(null);
            bean.beanStore();
            pk = bean.hpmw_getPrimaryKey();
         }
         if (pk == null)
            throw new CreateException(ResourceManager.formatString(CLASS, "noPrimaryKey",
               "ejbCreate of {0} gave no primary key", m_dd.getEjbName()));
         bean.setPrimaryKey(pk);
         bean.setFirstAccess(false);
         cachePut(pk, bean);
         call(beanMethod("ejbPostCreate" + suffix, method), instance, args);
         client = newClientObject(intf - 2, pk);
      }
      catch (Throwable t)
      {
         throw end(t, method, bean, types, intf, proxy);
      }
      onAfterCreate(name, types, intf, proxy);
      return client;
   }

   /**
    * A finder or a home business method of a home interface, run by a pooled bean object without
    * identity. A container-managed bean has findByPrimaryKey only.
    *
    * @param intf 3 remote home, 4 local home
    * @return the client object, the Collection or Enumeration of client objects, or the home
    *    method's result
    */
   public Object find(Method method, Object[] args, int intf) throws Throwable
   {
      String name = method.getName();
      String[] types = typeNames(method.getParameterTypes());
      boolean finder = name.startsWith("find");
      TxEntityBeanProxy proxy = new TxEntityBeanProxy(this, null);
      begin(name, types, intf, proxy);
      EntityEjbBean bean = proxy.getBean();
      Object result;
      try
      {
         EntityBean instance = (EntityBean)bean.getBeanInstance();
         if (!finder)
            result = call(beanMethod("ejbHome" + Character.toUpperCase(name.charAt(0))
               + name.substring(1), method), instance, args);
         else if (isContainerManaged())
            result = findByPrimaryKey(bean, name, args[0], intf - 2);
         else
            result = clientObjects(call(beanMethod("ejbF" + name.substring(1), method),
               instance, args), intf - 2);
      }
      catch (Throwable t)
      {
         throw end(t, method, bean, types, intf, proxy);
      }
      onAfterMethod(name, types, intf, proxy);
      return result;
   }

   /**
    * A business method or remove of an entity's client object.
    *
    * @param pk the entity's primary key
    * @param intf 1 remote, 2 local
    * @return what the method returns
    */
   public Object invoke(Object pk, Method method, Object[] args, int intf) throws Throwable
   {
      String name = method.getName();
      String[] types = typeNames(method.getParameterTypes());
      TxEntityBeanProxy proxy = new TxEntityBeanProxy(this, pk);
      begin(name, types, intf, proxy);
      EntityEjbBean bean = proxy.getBean();
      Object result = null;
      if (name.equals("remove") && types.length == 0)
      {
         try
         {
            bean.remove(intf);
         }
         catch (Throwable t)
         {
            throw end(t, method, bean, types, intf, proxy);
         }
      }
      else
      {
         Object instance;
         try
         {
            instance = bean.onBeforeMethod(name, types, intf);
         }
         catch (Throwable t)
         {
            // a refused loopback call leaves the outer call's transaction alone
            boolean nested = bean.getCallCount() > 1;
            bean.onAfterMethod(name, types, intf);
            if (nested)
            {
               onAfterMethod(name, types, intf, proxy);
               throw t;
            }
            throw fail(t, bean, name, types, intf, proxy);
         }
         try
         {
            result = call(beanMethod(method.getName(), method), instance, args);
         }
         catch (Throwable t)
         {
            bean.onAfterMethod(name, types, intf);
            throw end(t, method, bean, types, intf, proxy);
         }
         bean.onAfterMethod(name, types, intf);
      }
      onAfterMethod(name, types, intf, proxy);
      return result;
   }

   /**
    * @param intf 1 remote, 2 local, 3 remote home, 4 local home
    * @param pk the entity's primary key, or null for a home
    * @return a new client object of an interface, or null if the bean has none
    */
   Object newClientObject(int intf, Object pk) throws ClassNotFoundException
   {
      Class type = getInterfaceClass(intf);
      return type == null ? null : Proxy.newProxyInstance(m_ejbClassLoader, new Class[] { type },
         new EntityDelegator(this, pk, intf));
   }

   /**
    * @return true if the bean's persistence is container-managed
    */
   boolean isContainerManaged()
   {
      return ((EntityDescriptor)m_dd).isContainerManaged();
   }

   /**
    * Runs the setup of a call; a failure before a bean object is bound only unsets the call's
    * contexts, a later one is a system exception of the call.
    */
   private void begin(String name, String[] types, int intf, TxEntityBeanProxy proxy)
      throws Throwable
   {
      try
      {
         if (name.startsWith("find"))
            onBeforeFind(name, types, intf, proxy);
         else if (name.startsWith("create"))
            onBeforeCreate(name, types, intf, proxy);
         else
            onBeforeMethod(name, types, intf, proxy);
      }
      catch (Throwable t)
      {
         if (proxy.isBound())
            throw fail(t, proxy.getBean(), name, types, intf, proxy);
         unsetComponentJavaContext();
         getCurrentSubjectManager().removeCurrentContext(m_dd.getEjbName());
         throw t;
      }
   }

   /**
    * Ends a call that failed: an application exception ends it normally, another is a system
    * exception.
    *
    * @return the exception for the client
    */
   private Throwable end(Throwable t, Method method, EntityEjbBean bean, String[] types,
      int intf, TxEntityBeanProxy proxy) throws Throwable
   {
      if (!isApplicationException(method, t))
         return fail(t, bean, method.getName(), types, intf, proxy);
      onAfterMethod(method.getName(), types, intf, proxy);
      return t;
   }

   /**
    * A system exception: the attribute rolls back and the bean object is discarded.
    *
    * @return the exception for the client
    */
   private Throwable fail(Throwable t, EntityEjbBean bean, String name, String[] types, int intf,
      TxEntityBeanProxy proxy) throws Throwable
   {
      try
      {
         onNonAppException(t, bean, name, types, intf);
      }
      catch (Throwable rethrown)
      {
         return rethrown;
      }
      finally
      {
         onAfterMethod(name, types, intf, proxy);
      }
      return t;
   }

   /**
    * A container-managed bean's findByPrimaryKey: the entity is loaded to see that it exists.
    */
   private Object findByPrimaryKey(EntityEjbBean bean, String name, Object pk, int intf)
      throws Exception
   {
      if (!name.equals("findByPrimaryKey"))
         throw new FinderException(ResourceManager.formatString(CLASS, "noFinder",
            "{0} has no finder {1}", m_dd.getEjbName(), name));
      bean.setPrimaryKey(pk);
      try
      {
         bean.load();
      }
      catch (NoSuchEntityException e)
      {
         throw new ObjectNotFoundException(e.getMessage());
      }
      finally
      {
         bean.setPrimaryKey(null);
      }
      return newClientObject(intf, pk);
   }

   /**
    * @param found a primary key, or a Collection or Enumeration of them
    * @param intf 1 remote, 2 local
    * @return the client objects of the keys, in the same form
    */
   private Object clientObjects(Object found, int intf) throws Exception
   {
      if (found instanceof Collection)
      {
         Collection objects = new ArrayList();
         for (Iterator it = ((Collection)found).iterator(); it.hasNext();)
            objects.add(newClientObject(intf, it.next()));
         return objects;
      }
      if (found instanceof Enumeration)
      {
         Vector objects = new Vector();
         for (Enumeration e = (Enumeration)found; e.hasMoreElements();)
            objects.addElement(newClientObject(intf, e.nextElement()));
         return objects.elements();
      }
      if (found == null)
         throw new ObjectNotFoundException(m_dd.getEjbName());
      return newClientObject(intf, found);
   }

   /**
    * Calls a bean method; the exception it throws is thrown as is.
    */
   private static Object call(Method method, Object instance, Object[] args) throws Throwable
   {
      try
      {
         return method.invoke(instance, args);
      }
      catch (InvocationTargetException e)
      {
         throw e.getTargetException();
      }
   }

   /**
    * @return the bean class's method of a name with the parameter types of an interface method
    */
   private Method beanMethod(String name, Method method) throws Exception
   {
      String key = name + " " + method;
      synchronized (m_beanMethods)
      {
         Method beanMethod = (Method)m_beanMethods.get(key);
         if (beanMethod == null)
         {
            beanMethod = getInterfaceClass(0).getMethod(name, method.getParameterTypes());
            m_beanMethods.put(key, beanMethod);
         }
         return beanMethod;
      }
   }

   private transient PersistenceManager m_persistenceManager;
   private transient Map m_beanMethods = new HashMap();
}
