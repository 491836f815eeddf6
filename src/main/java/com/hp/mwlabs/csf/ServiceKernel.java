package com.hp.mwlabs.csf;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The service kernel. It reads the server configuration, a <code>server</code> element whose
 * <code>service</code> elements each name a service class, the interfaces it offers
 * (<code>interface</code> elements) and its configuration (its first other child element), and
 * runs these services in order with a {@link ServiceManagerImpl}. Its main method is the console
 * start of the server.
 */
public class ServiceKernel
{
   public static final String CLASS = ServiceKernel.class.getName();

   /**
    * @param configuration the location of the server configuration
    */
   public ServiceKernel(URL configuration)
   {
      m_configurationURL = configuration;
      m_manager = new ServiceManagerImpl(this, ManagementFactory.getPlatformMBeanServer());
   }

   /**
    * @return the name of the server that this kernel embeds, from the configuration
    */
   public String getEmbeddorName()
   {
      return m_embeddorName;
   }

   /**
    * @return the manager of the services
    */
   public ServiceManagerImpl getServiceManager()
   {
      return m_manager;
   }

   /**
    * Reads the server configuration and starts its services in order. If one fails, those
    * already started are stopped again.
    *
    * @throws ServiceException if the configuration cannot be read or a service fails to start
    */
   public synchronized void start() throws ServiceException
   {
      Element server;
      DocumentBuilder builder;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         builder = factory.newDocumentBuilder();
         server = builder.parse(m_configurationURL.toString()).getDocumentElement();
      }
      catch (Exception e)
      {
         throw new ServiceException(CLASS, "badConfiguration", e);
      }
      m_embeddorName = server.hasAttribute("name") ? server.getAttribute("name") : "server";
      try
      {
         for (Node node = server.getFirstChild(); node != null; node = node.getNextSibling())
         {
            if (node instanceof Element && "service".equals(node.getLocalName()))
               startService((Element)node, builder.newDocument());
         }
      }
      catch (ServiceException e)
      {
         m_manager.stopServices();
         throw e;
      }
      m_logger.info("started", m_embeddorName, new Integer(m_manager.getServiceCount()));
   }

   /**
    * Stops the services in the reverse order of their start. Stopping a stopped kernel does
    * nothing.
    */
   public synchronized void stop()
   {
      if (m_manager.getServiceCount() > 0)
      {
         m_manager.stopServices();
         m_logger.info("stopped", m_embeddorName);
      }
   }

   /**
    * Starts one <code>service</code> element of the configuration.
    */
   private void startService(Element service, Document configuration) throws ServiceException
   {
      configuration.setDocumentURI(m_configurationURL.toString());
      List interfaces = new ArrayList();
      NodeList children = service.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
         Node child = children.item(i);
         if (!(child instanceof Element))
            continue;
         if ("interface".equals(child.getLocalName()))
            interfaces.add(child.getTextContent().trim());
         else if (configuration.getDocumentElement() == null)
            configuration.appendChild(configuration.importNode(child, true));
      }
      m_manager.startService(service.getAttribute("name"), service.getAttribute("class"),
         (String[])interfaces.toArray(new String[interfaces.size()]), configuration);
   }

   /**
    * Starts the server from the configuration file given as the only argument, and stops it when
    * the standard input ends or the JVM shuts down.
    *
    * @param args the path of the server configuration file
    * @throws Exception if the standard input cannot be read
    */
   public static void main(String[] args) throws Exception
   {
      if (args.length != 1)
      {
         System.err.println(ResourceManager.getString(CLASS, "usage",
            "usage: ServiceKernel <server configuration file>"));
         System.exit(2);
      }
      final ServiceKernel kernel = new ServiceKernel(new File(args[0]).toURI().toURL());
      Runtime.getRuntime().addShutdownHook(new Thread("kernel-shutdown")
      {
         public void run()
         {
            kernel.stop();
         }
      });
      try
      {
         kernel.start();
      }
      catch (ServiceException e)
      {
         e.printStackTrace();
         System.exit(1);
      }
      while (System.in.read() != -1)
         ;
      kernel.stop();
      System.exit(0);
   }

   private Logger m_logger = LogChannelFactory.getChannel("csf").getLogger();
   private URL m_configurationURL;
   private ServiceManagerImpl m_manager;
   private String m_embeddorName;
}
