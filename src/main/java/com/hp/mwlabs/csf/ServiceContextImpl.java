package com.hp.mwlabs.csf;

import com.hp.mw.csf.Agent;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * The context of one service of the kernel. It also holds what the kernel keeps of the service:
 * its name, the interfaces it offers, its context proxy and how often it is acquired.
 */
public class ServiceContextImpl implements ServiceContext
{
   /**
    * @param manager the manager that runs the service
    * @param name the name of the service in the server configuration
    * @param interfaces the names of the interfaces the service offers
    * @param configuration the service's configuration
    * @param agent the service's own agent
    */
   ServiceContextImpl(ServiceManagerImpl manager, String name, String[] interfaces,
      ConfigurationImpl configuration, Agent agent)
   {
      m_manager = manager;
      m_name = name;
      m_interfaces = Arrays.asList(interfaces);
      m_configuration = configuration;
      m_agent = agent;
   }

   public Object acquireService(Class type, long timeout, Map criteria) throws ServiceException
   {
      return m_manager.acquireService(type);
   }

   public void releaseService(Object service)
   {
      m_manager.releaseService(service);
   }

   public Configuration cloneConfiguration()
   {
      Document copy = (Document)m_configuration.getDocument().cloneNode(true);
      copy.setDocumentURI(m_configuration.getDocument().getDocumentURI());
      return new ConfigurationImpl(copy);
   }

   public Object getContextProxy()
   {
      return m_proxy;
   }

   public ServiceKernel getKernel()
   {
      return m_manager.getServiceKernel();
   }

   public Agent getAgent()
   {
      return m_agent;
   }

   /**
    * @return the name of the service
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * @param type an interface
    * @return true if the service offers it
    */
   boolean offers(Class type)
   {
      return m_interfaces.contains(type.getName());
   }

   /**
    * @param proxy the service's context proxy
    */
   void setContextProxy(Object proxy)
   {
      m_proxy = proxy;
   }

   private ServiceManagerImpl m_manager;
   private String m_name;
   private List m_interfaces;
   private ConfigurationImpl m_configuration;
   private Agent m_agent;
   private Object m_proxy;
   /**
    * How many acquisitions of the service are not yet released; guarded by the manager.
    */
   int m_references;
}
