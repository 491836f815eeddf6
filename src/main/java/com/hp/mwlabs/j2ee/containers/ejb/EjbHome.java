package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubjectManager;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;

/**
 * The container side of a bean's home: it holds the bean's descriptor, class loader,
 * configuration and <code>java:</code> context, and serves the calls of the home and of the
 * bean objects (method lookup, context, access, instance creation, removal).
 */
public abstract class EjbHome implements URLContextProvider, Serializable
{
   public static final String CLASS = EjbHome.class.getName();

   public EjbHome()
   {
   }

   /**
    * Sets what the deployer knows of the bean.
    *
    * @param dd the bean's descriptor
    * @param loader the bean's class loader
    * @param application the bean's application
    * @param javaContext the bean's <code>java:</code> context
    */
   public void initialize(DeploymentDescriptor dd, EjbClassLoader loader,
      Application application, JavaContext javaContext)
   {
      m_dd = dd;
      m_ejbClassLoader = loader;
      m_application = application;
      m_javaContext = javaContext;
   }

   /**
    * @param remoteHome the home object of remote clients, or null
    * @param localHome the home object of local clients, or null
    */
   public void setHomesForClient(EJBHome remoteHome, EJBLocalHome localHome)
   {
      m_remoteHome = remoteHome;
      m_localHome = localHome;
   }

   /**
    * @return the home object of remote clients, or null if the bean has no remote home
    */
   public EJBHome getRemoteHomeForClient()
   {
      return m_remoteHome;
   }

   /**
    * @return the home object of local clients, or null if the bean has no local home
    */
   public EJBLocalHome getLocalHomeForClient()
   {
      return m_localHome;
   }

   public EjbClassLoader getEjbClassLoader()
   {
      return m_ejbClassLoader;
   }

   public DeploymentDescriptor getDeploymentDescriptor()
   {
      return m_dd;
   }

   /**
    * @return the application of the bean
    */
   public Application getApplication()
   {
      return m_application;
   }

   public EjbConfiguration getConfiguration()
   {
      return m_configuration;
   }

   public void setConfiguration(EjbConfiguration configuration)
   {
      m_configuration = configuration;
   }

   public TransportReferenceGenerator getTransportReferenceGenerator()
   {
      return m_referenceGenerator;
   }

   /**
    * @return true if the reference stands for the bean
    */
   public boolean isIdentical(EJBObject ejbObject, EjbBean bean) throws RemoteException
   {
      return m_referenceGenerator != null ? m_referenceGenerator.isIdentical(ejbObject, bean)
         : ejbObject != null && ejbObject.equals(bean.getDelegator());
   }

   /**
    * @param intf 0 bean class, 1 remote, 2 local, 3 home, 4 local home
    * @return the class, or null if the bean has none of this kind
    * @throws ClassNotFoundException if the class cannot be loaded
    */
   public Class getInterfaceClass(int intf) throws ClassNotFoundException
   {
      String name = m_dd.getClassName(intf);
      return name == null ? null : m_ejbClassLoader.loadClass(name);
   }

   /**
    * @param name the method name
    * @param paramTypeNames the parameter types, as Class.getName gives them
    * @param intf the interface type (0 bean class, 1 remote, 2 local, 3 home, 4 local home)
    * @return the method, or null if it cannot be found
    */
   public Method getMethodObject(String name, String[] paramTypeNames, int intf)
   {
      try
      {
         return getMethodObject(name, paramTypeNames, m_dd.getClassName(intf));
      }
      catch (Exception e)
      {
         m_logger.debug("getMethodError", name, e.toString());
         return null;
      }
   }

   /**
    * @param name the method name
    * @param paramTypeNames the parameter types, as Class.getName gives them
    * @param className the class or interface that has the method
    * @return the method
    * @throws Exception if the class, a parameter type or the method cannot be found
    */
   public Method getMethodObject(String name, String[] paramTypeNames, String className)
      throws Exception
   {
      Class[] types = new Class[paramTypeNames == null ? 0 : paramTypeNames.length];
      for (int i = 0; i < types.length; i++)
         types[i] = loadParameterType(paramTypeNames[i]);
      return m_ejbClassLoader.loadClass(className).getMethod(name, types);
   }

   /**
    * @param name a type name as Class.getName gives it: a primitive, an array or a class name
    * @return the type, loaded through the bean's class loader
    * @throws ClassNotFoundException if the type cannot be loaded
    */
   protected Class loadParameterType(String name) throws ClassNotFoundException
   {
      Class primitive = (Class)PRIMITIVES.get(name);
      if (primitive != null)
         return primitive;
      return name.startsWith("[") ? Class.forName(name, false, m_ejbClassLoader)
         : m_ejbClassLoader.loadClass(name);
   }

   /**
    * Makes the bean's <code>java:</code> context current on this thread.
    */
   public void setComponentJavaContext()
   {
      ServiceRepository.getJndiContextManager().setContext(this);
   }

   /**
    * Drops the bean's <code>java:</code> context from this thread.
    */
   public void unsetComponentJavaContext()
   {
      ServiceRepository.getJndiContextManager().unsetContext(this);
   }

   public URLContextAdapter getAdapter(URLContextManager manager)
   {
      return "java".equals(manager.getScheme()) ? m_javaContext : null;
   }

   /**
    * Checks that the caller may call a method. The container enforces no method permissions.
    *
    * @throws RemoteException if the caller may not
    */
   public void checkAccess(String name, String[] paramTypeNames, int intf) throws RemoteException
   {
   }

   public CurrentSubjectManager getCurrentSubjectManager()
   {
      return m_subjectManager;
   }

   /**
    * Called when a bean object has been removed.
    *
    * @param bean the removed bean
    * @return true
    */
   public boolean onAfterRemove(EjbBean bean)
   {
      return true;
   }

   /**
    * Makes a new bean object of a container class; its bean instance is made later, by the
    * object's createContext.
    *
    * @param beanInstanceClassName the container class of the bean objects
    * @param remoteImplClassName the class of the remote object, or null
    * @return the bean object
    * @throws RemoteException if the class cannot be made
    */
   public EjbBean createEJBObject(String beanInstanceClassName, String remoteImplClassName)
      throws RemoteException, CreateException
   {
      try
      {
         EjbBean bean = (EjbBean)m_ejbClassLoader.loadClass(beanInstanceClassName).newInstance();
         bean.m_home = this;
         bean.m_tm = ServiceRepository.getTransactionManager();
         return bean;
      }
      catch (Exception e)
      {
         throw new RemoteException(ResourceManager.formatString(CLASS, "createError",
            "Cannot create the bean object {0}: {1}", beanInstanceClassName, e.toString()));
      }
   }

   /**
    * Handles a system exception of a bean method: the bean's attribute rolls back and
    * rethrows; without a bean the exception is rethrown as RemoteException.
    */
   public void onNonAppException(Throwable t, EjbBean bean, String name, String[] params,
      int intf) throws RemoteException
   {
      if (bean != null)
         bean.onNonAppException(t, name, params, intf);
      onNonAppException(t, null);
   }

   /**
    * Handles a system exception while creating a bean.
    *
    * @throws RemoteException always
    */
   protected void onNonAppException(Throwable t, EjbBean bean) throws RemoteException
   {
      if (t instanceof RemoteException)
         throw (RemoteException)t;
      throw new RemoteException(t.toString(), t);
   }

   private static final Map PRIMITIVES = new HashMap();
   static
   {
      Class[] primitives = { Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
         Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE };
      for (int i = 0; i < primitives.length; i++)
         PRIMITIVES.put(primitives[i].getName(), primitives[i]);
   }

   protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   protected DeploymentDescriptor m_dd;
   protected transient EjbClassLoader m_ejbClassLoader;
   /**
    * @return true if the throwable is a checked exception the method declares, other than
    *    RemoteException
    */
   protected static boolean isApplicationException(Method method, Throwable t)
   {
      if (!(t instanceof Exception) || t instanceof RuntimeException
         || t instanceof RemoteException)
         return false;
      Class[] declared = method.getExceptionTypes();
      for (int i = 0; i < declared.length; i++)
      {
         if (declared[i].isInstance(t))
            return true;
      }
      return false;
   }

   /**
    * @return the names of the types
    */
   protected static String[] typeNames(Class[] types)
   {
      String[] names = new String[types.length];
      for (int i = 0; i < types.length; i++)
         names[i] = types[i].getName();
      return names;
   }

   protected transient TransportReferenceGenerator m_referenceGenerator;
   protected transient Application m_application;
   protected transient JavaContext m_javaContext;
   private EjbConfiguration m_configuration;
   private transient EJBHome m_remoteHome;
   private transient EJBLocalHome m_localHome;
   private transient CurrentSubjectManager m_subjectManager = new CurrentSubjectManager();
}
