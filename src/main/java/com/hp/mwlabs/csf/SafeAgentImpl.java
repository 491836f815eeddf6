/*
 * Gives callers a JMX agent that passes each call on to a wrapped MBeanServer, adding two things
 * on the way. Dynamic MBeans and notification listener objects are wrapped in a context proxy from
 * the service manager before the server sees them, unless they already are service proxies. Names
 * registered through this agent are kept in a set, so that unregisterMBeans can later take them
 * off the server in one pass. Listener proxies are cached per listener, so adds and removes hand
 * the server the same object. The name set and the listener map are each guarded by synchronizing
 * on the collection itself.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Agent;

import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

public class SafeAgentImpl
   implements Agent
{
   /**
    * The manager supplies the context proxies used by getProxy, and it must already return a
    * service kernel here, since the kernel's embeddor name is read during construction.
    */
   public SafeAgentImpl(MBeanServer agent, ServiceManagerImpl manager)
   {
      m_agent = agent;
      m_manager = manager;
      // Holds only the names registered through this agent, not every name on the server; queries
      // and isRegistered still look at the whole server.
      m_names = new HashSet();
      m_domainName = m_manager.getServiceKernel().getEmbeddorName();
   }

   public Object instantiate(String className)
      throws ReflectionException, MBeanException
   {
      return m_agent.instantiate (className);
   }

   public Object instantiate(String className, ObjectName loaderName)
      throws ReflectionException, MBeanException, InstanceNotFoundException
   {
      return m_agent.instantiate (className, loaderName);
   }

   public Object instantiate(String className, Object[] params, 
         String[] signature) 
            throws ReflectionException, MBeanException
   {
      return m_agent.instantiate (className, params, signature);
   }

   public Object instantiate(String className, ObjectName loaderName, 
         Object[] params, String[] signature)
           throws ReflectionException, MBeanException, InstanceNotFoundException
   {
      return m_agent.instantiate (className, loaderName, params, signature);
   }

   /**
    * Each createMBean overload instantiates through the server and then calls this class's
    * registerMBean, not the server's createMBean. The new object is therefore wrapped and its name
    * recorded, just as for an object registered directly.
    */
   public ObjectInstance createMBean(String className, ObjectName objectName)
      throws ReflectionException, InstanceAlreadyExistsException, 
         MBeanRegistrationException, MBeanException, NotCompliantMBeanException
   {
      return registerMBean (m_agent.instantiate (className), objectName);
   }

   public ObjectInstance createMBean(String className, ObjectName objectName, 
         ObjectName loaderName) throws ReflectionException, 
         InstanceAlreadyExistsException, MBeanRegistrationException, 
         MBeanException, NotCompliantMBeanException, InstanceNotFoundException
   {
      return registerMBean (m_agent.instantiate (className, loaderName), 
         objectName);
   }

   public ObjectInstance createMBean(String className, ObjectName objectName, 
         Object[] params, String[] signature) throws ReflectionException, 
         InstanceAlreadyExistsException, MBeanRegistrationException, 
         MBeanException, NotCompliantMBeanException
   {
      return registerMBean (m_agent.instantiate (className, params, signature),
         objectName);
   }

   public ObjectInstance createMBean(String className, ObjectName objectName, 
         ObjectName loaderName, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, 
               MBeanRegistrationException, MBeanException, 
               NotCompliantMBeanException, InstanceNotFoundException
   {
      return registerMBean (m_agent.instantiate (className, loaderName, params,
         signature), objectName);
   }

   public ObjectInstance registerMBean(Object object, ObjectName name)
      throws InstanceAlreadyExistsException, 
         MBeanRegistrationException, NotCompliantMBeanException
   {  
      // Only DynamicMBean instances are wrapped; a standard MBean goes to the server as it is. A
      // null object is not wrapped either, because instanceof is false for null.
      if (object instanceof DynamicMBean)
         object = getProxy (object);
      try 
      { 
         // The name check runs before the server is touched, so a rejected name leaves nothing
         // registered. Its MalformedObjectNameException is rethrown as MBeanRegistrationException
         // to fit this method's throws clause.
         checkMBeanName(name); 
      } catch (MalformedObjectNameException e) {
         throw new MBeanRegistrationException(e,e.getLocalizedMessage());
      }
      // The name is recorded only after the server accepts the registration; if the server throws,
      // the set is left unchanged.
      ObjectInstance inst = m_agent.registerMBean (object, name);
      synchronized (m_names)
      {
         m_names.add (name);
      }
      return inst;
   }

   public void unregisterMBean(ObjectName name)
      throws InstanceNotFoundException, MBeanRegistrationException
   {
      // The server is asked first; if it throws, for example InstanceNotFoundException, the name
      // is not removed from the set.
      m_agent.unregisterMBean (name);
      synchronized (m_names)
      {
         m_names.remove (name);
      }
   }

   /**
    * Unregisters all the MBeans registered under this instance.
    */
   public void unregisterMBeans()
   {
      // The set's lock is held for the whole loop, so registerMBean and unregisterMBean cannot
      // change the set mid-iteration and make the iterator fail.
      synchronized (m_names)
      {
         for (Iterator it=m_names.iterator(); it.hasNext();)
         {
            try 
            { 
               // A name that was already taken off the server by another path gives
               // InstanceNotFoundException and is skipped.
               m_agent.unregisterMBean ((ObjectName)it.next()); 
            } catch (InstanceNotFoundException e) {
               // names that are no longer registered are ignored
            } catch (Exception e) {
               // Any other failure is printed rather than rethrown, so one bad name does not stop
               // the rest from being unregistered.
               e.printStackTrace();
            }
         }
      }
   }

   public ObjectInstance getObjectInstance(ObjectName name) 
      throws InstanceNotFoundException 
   {
      return m_agent.getObjectInstance (name);
   }

   public Set queryMBeans(ObjectName name, QueryExp query) 
   {
      return m_agent.queryMBeans (name, query);
   }

   public Set queryNames(ObjectName name, QueryExp query) 
   {
      return m_agent.queryNames (name, query);
   }

   public boolean isRegistered(ObjectName name) 
   {
      return m_agent.isRegistered (name);
   }

   /**
    * Returns the number of MBeans registered with this agent.
    */
   public Integer getMBeanCount () 
   { 
      // Counts every MBean on the wrapped server, including ones not registered through this
      // agent.
      return m_agent.getMBeanCount ();
   }

   public Object getAttribute(ObjectName name, String attribute) 
      throws MBeanException, AttributeNotFoundException, 
         InstanceNotFoundException, ReflectionException 
   {
      return m_agent.getAttribute (name, attribute);
   }

   public AttributeList getAttributes(ObjectName name, String[] attributes) 
      throws InstanceNotFoundException, ReflectionException 
   {
      return m_agent.getAttributes (name, attributes);
   }

   public void setAttribute(ObjectName name, Attribute attribute) 
      throws InstanceNotFoundException, AttributeNotFoundException, 
         InvalidAttributeValueException, MBeanException, ReflectionException 
   {
      m_agent.setAttribute (name, attribute);
   }

   public AttributeList setAttributes(ObjectName name, AttributeList attributes) 
      throws InstanceNotFoundException, ReflectionException 
   {
      return m_agent.setAttributes (name, attributes);
   }

   public Object invoke(ObjectName name, String operationName, 
         Object[] params, String[] signature) 
            throws InstanceNotFoundException, MBeanException, ReflectionException 
   {
      return m_agent.invoke (name, operationName, params, signature);
   }

   public String getDefaultDomain() 
   {
      return m_agent.getDefaultDomain ();
   }

   public void addNotificationListener(ObjectName name, NotificationListener 
         listener, NotificationFilter filter, Object handback) 
            throws InstanceNotFoundException 
   {
      // Listener objects are always passed through getProxy before the server sees them. The
      // proxy is kept, so that a remove through this agent finds the listener the server has.
      m_agent.addNotificationListener (name, getListenerProxy (listener), filter, handback);
   }

   /**
    * Listeners given by ObjectName are passed to the server unwrapped, and they do not enter the
    * proxy cache.
    */
   public void addNotificationListener(ObjectName name, ObjectName 
         listenerName, NotificationFilter filter, Object handback) 
            throws InstanceNotFoundException 
   {
      m_agent.addNotificationListener (name, listenerName, filter, handback);
   }

   public void removeNotificationListener(ObjectName name, NotificationListener 
         listener) throws InstanceNotFoundException, ListenerNotFoundException 
   {
      // The cache returns the same proxy that addNotificationListener gave the server, so the
      // server can match it. A listener never added through this agent gets a new proxy here,
      // which the server has not seen.
      m_agent.removeNotificationListener (name, getListenerProxy (listener));
   }

   public void removeNotificationListener(ObjectName name, NotificationListener 
         listener, NotificationFilter filter, Object handback) 
            throws InstanceNotFoundException, ListenerNotFoundException 
   {
      m_agent.removeNotificationListener (name, getListenerProxy (listener), filter, handback);
   }

   public void removeNotificationListener(ObjectName name, ObjectName listenerName,
         NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException 
   {
      m_agent.removeNotificationListener (name, listenerName, filter, handback);
   }

   public void removeNotificationListener(ObjectName name, ObjectName 
         listenerName) throws InstanceNotFoundException, 
            ListenerNotFoundException 
   {
      m_agent.removeNotificationListener (name, listenerName);
   }

   public MBeanInfo getMBeanInfo(ObjectName name) throws 
         InstanceNotFoundException, IntrospectionException, ReflectionException 
   {
      return m_agent.getMBeanInfo (name);
   }

   public boolean isInstanceOf(ObjectName name, String className) 
      throws InstanceNotFoundException 
   {
      return m_agent.isInstanceOf (name, className);
   }

   public ObjectInputStream deserialize(ObjectName name,byte[] data) 
      throws InstanceNotFoundException, OperationsException 
   {
      return m_agent.deserialize (name, data);
   }

   public ObjectInputStream deserialize(String className,byte[] data) 
      throws OperationsException, ReflectionException 
   {
      return m_agent.deserialize (className, data);
   }

   public ObjectInputStream deserialize(String className, ObjectName name, 
         byte[] data) throws InstanceNotFoundException, OperationsException, 
            ReflectionException 
   {
      return m_agent.deserialize (className, name, data);
   }

   public String[] getDomains()
   {
      return m_agent.getDomains ();
   }

   public ClassLoader getClassLoaderFor(ObjectName mbeanName)
      throws InstanceNotFoundException
   {
      return m_agent.getClassLoaderFor (mbeanName);
   }

   public ClassLoader getClassLoader(ObjectName loaderName)
      throws InstanceNotFoundException
   {
      return m_agent.getClassLoader (loaderName);
   }

   public ClassLoaderRepository getClassLoaderRepository()
   {
      return m_agent.getClassLoaderRepository ();
   }

   //////////////////////////////////////////////////////////////////////////
   // private methods
   //////////////////////////////////////////////////////////////////////////

   /**
    * Returns the context proxy that stands for a listener, the same one each time.
    */
   private NotificationListener getListenerProxy(NotificationListener listener)
   {
      // Example: the first call for listener L builds proxy P and stores L mapped to P, and later
      // calls for L, from add or remove, return P. Keys match by the listener's equals and
      // hashCode, as HashMap does. Locking the map stops two threads from building two proxies for
      // one listener.
      synchronized (m_listeners)
      {
         NotificationListener proxy = (NotificationListener)m_listeners.get (listener);
         if (proxy == null)
         {
            proxy = (NotificationListener)getProxy (listener);
            m_listeners.put (listener, proxy);
         }
         return proxy;
      }
   }

   /**
    * Wraps the object in a context proxy unless it already is a service
    * proxy.
    */
   private Object getProxy(Object object)
   {
      // There are three cases. A plain object is not a proxy class and is wrapped. A
      // java.lang.reflect.Proxy whose handler is a ServiceInvocationHandler is returned as is. A
      // Proxy with any other handler is wrapped. A null argument throws NullPointerException at
      // getClass.
      if (!Proxy.isProxyClass (object.getClass()) || 
         !(Proxy.getInvocationHandler (object) 
            instanceof ServiceInvocationHandler))
      {
         object = m_manager.getContextProxy(object);
      }
      return object;
   }

   /**
    * registerMBean calls this hook before registering, and here it accepts every name. A subclass
    * that overrides it rejects a name by throwing MalformedObjectNameException.
    */
   protected void checkMBeanName(ObjectName objectName) throws MalformedObjectNameException
   {
   }

   //////////////////////////////////////////////////////////////////////////
   // private data
   //////////////////////////////////////////////////////////////////////////

   private MBeanServer m_agent;
   /**
    * This is where getProxy gets context proxies and where the constructor reads the service
    * kernel.
    */
   private ServiceManagerImpl m_manager;
   private String m_domainName;
   /**
    * Holds the names registered through this agent; every access synchronizes on the set itself.
    */
   private Set m_names;
   /**
    * Listener to its context proxy; guarded by synchronizing on the map itself.
    */
   private Map m_listeners = new HashMap();
}
