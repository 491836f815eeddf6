package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;

import org.w3c.dom.Document;

/**
 * Runs the services of a kernel: creates each one with its context and agent, starts them in
 * order, hands them to each other, and stops them in the reverse order.
 */
public class ServiceManagerImpl
{
   public static final String CLASS = ServiceManagerImpl.class.getName();

   /**
    * @param kernel the kernel the services run in
    * @param server the MBeanServer behind the services' agents
    */
   public ServiceManagerImpl(ServiceKernel kernel, MBeanServer server)
   {
      m_kernel = kernel;
      m_server = server;
   }

   /**
    * @return the kernel the services run in
    */
   public ServiceKernel getServiceKernel()
   {
      return m_kernel;
   }

   /**
    * Wraps an object in a proxy that offers all its public interfaces and runs each call with the
    * context class loader of the thread that asks for the proxy.
    *
    * @param target the object to wrap
    * @return the proxy
    */
   public Object getContextProxy(Object target)
   {
      Set interfaces = new LinkedHashSet();
      for (Class type = target.getClass(); type != null; type = type.getSuperclass())
      {
         Class[] declared = type.getInterfaces();
         for (int i = 0; i < declared.length; i++)
         {
            if (Modifier.isPublic(declared[i].getModifiers()))
               interfaces.add(declared[i]);
         }
      }
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      ClassLoader proxyLoader = target.getClass().getClassLoader();
      return Proxy.newProxyInstance(
         proxyLoader != null ? proxyLoader : ServiceManagerImpl.class.getClassLoader(),
         (Class[])interfaces.toArray(new Class[interfaces.size()]),
         new ServiceInvocationHandler(target, loader != null ? loader : proxyLoader));
   }

   /**
    * Creates a service, gives it its context, initializes and starts it.
    *
    * @param name the name of the service
    * @param className the class of the service
    * @param interfaces the names of the interfaces it offers to other services
    * @param configuration its configuration document
    * @throws ServiceException if the service cannot be created or started
    */
   public void startService(String name, String className, String[] interfaces,
      Document configuration) throws ServiceException
   {
      Object service;
      try
      {
         service = Class.forName(className, true,
            Thread.currentThread().getContextClassLoader()).newInstance();
      }
      catch (Exception e)
      {
         throw new ServiceException(CLASS, "cannotCreate", e);
      }
      ServiceContextImpl context = new ServiceContextImpl(this, name, interfaces,
         new ConfigurationImpl(configuration), new SafeAgentImpl(m_server, this));
      Object proxy = getContextProxy(service);
      context.setContextProxy(proxy);
      if (proxy instanceof Service)
         ((Service)proxy).setServiceContext(context);
      if (proxy instanceof Animatable)
      {
         ((Animatable)proxy).initializeService();
         ((Animatable)proxy).startService();
      }
      synchronized (m_services)
      {
         m_services.add(context);
      }
      m_logger.info("serviceStarted", name);
   }

   /**
    * Stops and destroys the started services in the reverse order of their start, and removes
    * the MBeans each registered. A failure is logged and the next service is stopped.
    */
   public void stopServices()
   {
      while (true)
      {
         ServiceContextImpl context;
         synchronized (m_services)
         {
            if (m_services.isEmpty())
               return;
            context = (ServiceContextImpl)m_services.remove(m_services.size() - 1);
            if (context.m_references > 0)
               m_logger.warn("serviceStillAcquired", context.getName(),
                  new Integer(context.m_references));
         }
         Object proxy = context.getContextProxy();
         try
         {
            if (proxy instanceof Animatable)
            {
               ((Animatable)proxy).stopService();
               ((Animatable)proxy).destroyService();
            }
         }
         catch (Exception e)
         {
            m_logger.error("cannotStop", context.getName(), e);
         }
         context.getAgent().unregisterMBeans();
         m_logger.info("serviceStopped", context.getName());
      }
   }

   /**
    * @return the number of running services
    */
   public int getServiceCount()
   {
      synchronized (m_services)
      {
         return m_services.size();
      }
   }

   /**
    * Returns the context proxy of the first started service that offers an interface.
    */
   Object acquireService(Class type) throws ServiceException
   {
      synchronized (m_services)
      {
         for (Iterator it = m_services.iterator(); it.hasNext();)
         {
            ServiceContextImpl context = (ServiceContextImpl)it.next();
            if (context.offers(type))
            {
               context.m_references++;
               return context.getContextProxy();
            }
         }
      }
      throw new ServiceException(CLASS, "serviceNotFound", type.getName());
   }

   /**
    * Counts a release of the service whose context proxy is given.
    */
   void releaseService(Object proxy)
   {
      synchronized (m_services)
      {
         for (Iterator it = m_services.iterator(); it.hasNext();)
         {
            ServiceContextImpl context = (ServiceContextImpl)it.next();
            if (context.getContextProxy() == proxy && context.m_references > 0)
               context.m_references--;
         }
      }
   }

   private Logger m_logger = LogChannelFactory.getChannel("csf").getLogger();
   private ServiceKernel m_kernel;
   private MBeanServer m_server;
   /**
    * Contexts of the started services, in the order of their start.
    */
   private List m_services = new ArrayList();
}
