package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.classloader.ClassLoaderService;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.EntityHomeImpl;
import com.hp.mwlabs.j2ee.containers.ejb.IiopExporter;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.SessionHomeImpl;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentInfo;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.HpmwDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MDBManager;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.transaction.TransactionManager;

import org.w3c.dom.Element;

/**
 * The EJB container as a kernel service. It hands the kernel's transaction manager, reference
 * resolver and executor to the container (through {@link ServiceRepository}) and deploys the
 * ejb-jars (jar files or folders) that its configuration names:
 * <pre>
 * &lt;ejb-container hot-deploy="true" scan-interval="PT2S"&gt;
 *   &lt;session&gt;&lt;property name="poolCacheLimit" value="10"/&gt;&lt;/session&gt;
 *   &lt;application name="sample" archive="target/samples/sample-ejb"/&gt;
 * &lt;/ejb-container&gt;
 * </pre>
 * Each session and entity bean's remote home is bound in the server's naming
 * ({@link ServiceRepository#getNamingContext()}) under its hp-ejb-jar.xml jndi-name, else its
 * ejb-name; its local home under the same name after <code>local/</code>. With hot deploy on, a
 * scan on the kernel's executor redeploys an application whose archive changes. With an
 * <code>&lt;iiop host="127.0.0.1" port="18160"/&gt;</code> child, the remote homes are also
 * exported over IIOP and bound under the same names in the naming service of the server's ORB.
 */
public class EjbContainerService implements Service, Animatable
{
   public static final String CLASS = EjbContainerService.class.getName();

   public void setServiceContext(ServiceContext context)
   {
      m_context = context;
   }

   public void initializeService() throws ServiceException
   {
      Element config = m_context.cloneConfiguration().getDocument().getDocumentElement();
      m_repository = new EjbConfigurationRepository(config);
      if (config == null)
         return;
      m_hotDeploy = SchemaTypeUtil.booleanValue(DomUtils.getAttributeValue(config, "hot-deploy"),
         true, m_logger, CLASS, "badHotDeploy");
      m_scanInterval = SchemaTypeUtil.durationToMillis(
         DomUtils.getAttributeValue(config, "scan-interval"), 2000, m_logger, CLASS,
         "badScanInterval");
      for (Enumeration e = DomUtils.getChildElements(config).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         if (child.getNodeName().equals("application"))
            m_configured.put(DomUtils.getAttributeValue(child, "name"),
               new File(DomUtils.getAttributeValue(child, "archive", "")));
         else if (child.getNodeName().equals("iiop"))
            m_iiop = new IiopExporter(DomUtils.getAttributeValue(child, "host", "127.0.0.1"),
               Integer.parseInt(DomUtils.getAttributeValue(child, "port", "18160")));
      }
      ConfigurationRepositoryManager.setServiceDefault(
         new ConfigurationRepositoryManager(m_hotDeploy));
   }

   public void startService() throws ServiceException
   {
      m_tm = (TransactionManager)m_context.acquireService(TransactionManager.class, -1, null);
      m_resolver = (ReferenceResolver)m_context.acquireService(ReferenceResolver.class, -1, null);
      try
      {
         m_libraries = (ClassLoaderService)m_context.acquireService(ClassLoaderService.class, -1,
            null);
      }
      catch (ServiceException e)
      {
         m_logger.info("noLibraries");
      }
      ServiceRepository.setTransactionManager(m_tm);
      ServiceRepository.setReferenceResolver(m_resolver);
      m_executorManager = new CsfExecutorManager(m_context);
      ServiceRepository.setExecutorManager(m_executorManager);
      ServiceRepository.getJndiContextManager();
      startMessageDrivenBeans();
      try
      {
         if (m_iiop != null)
            m_iiop.start();
      }
      catch (Exception e)
      {
         throw new ServiceException(CLASS, "iiopFailed", e);
      }
      for (Iterator it = m_configured.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry entry = (Map.Entry)it.next();
         try
         {
            deploy((String)entry.getKey(), (File)entry.getValue());
         }
         catch (EjbContainerException e)
         {
            m_logger.error("deployFailed", entry.getKey(), e.getMessage());
         }
      }
      if (m_hotDeploy)
      {
         m_scanning = true;
         try
         {
            m_executorManager.execute(new Scanner());
         }
         catch (EjbContainerException e)
         {
            m_logger.warn("noHotDeploy", e.getMessage());
         }
      }
   }

   public void stopService() throws ServiceException
   {
      m_scanning = false;
      if (m_mdbManager != null)
         m_mdbManager.stopAll();
      Object[] names;
      synchronized (m_deployed)
      {
         names = m_deployed.keySet().toArray();
      }
      for (int i = names.length - 1; i >= 0; i--)
         undeploy((String)names[i]);
      if (m_iiop != null)
         m_iiop.stop();
      m_context.releaseService(m_tm);
      m_context.releaseService(m_resolver);
      if (m_libraries != null)
         m_context.releaseService(m_libraries);
      if (m_jmsManager != null)
         m_jmsManager.release();
      ServiceRepository.setJMSManager(null);
      m_jmsManager = null;
      m_mdbManager = null;
      // the CsfExecutorManager has no release of its own: its acquisition is given back here
      Object executor = m_context.acquireService(Executor.class, -1, null);
      m_context.releaseService(executor);
      m_context.releaseService(executor);
   }

   public void destroyService() throws ServiceException
   {
      ServiceRepository.setExecutorManager(null);
      m_executorManager = null;
      m_tm = null;
      m_resolver = null;
      m_libraries = null;
   }

   /**
    * Readies the message-driven beans' container over the kernel's JMS service; without one,
    * message-driven beans are not deployed.
    */
   private void startMessageDrivenBeans()
   {
      try
      {
         m_jmsManager = new CsfJmsManager(m_context);
      }
      catch (ServiceException e)
      {
         m_logger.info("noJms");
         return;
      }
      ServiceRepository.setJMSManager(m_jmsManager);
      ServiceRepository.setEjbClassLoaderFactory(new ApplicationEjbClassLoaderFactory());
      m_mdbManager = new MDBManager(m_repository);
   }

   /**
    * The one place the parent class loader of the EJB applications comes from: the server-wide
    * library class loader of the kernel's ClassLoaderService, else the server's class loader.
    *
    * @return the parent of each application's class loader
    */
   public ClassLoader getApplicationParentClassLoader()
   {
      return m_libraries != null ? m_libraries.getClassLoader()
         : EjbContainerService.class.getClassLoader();
   }

   /**
    * Deploys an ejb-jar: reads its descriptors, makes the class loaders, starts a home for each
    * session bean and binds it in the server's naming. A deployed application of the same name is
    * replaced: its names are bound to the new homes before it is undeployed, so that they do not
    * go missing in between; if the new one fails, both are undeployed.
    *
    * @param name the name of the application
    * @param archive the jar file or folder
    * @throws EjbContainerException if the ejb-jar cannot be deployed
    */
   public synchronized void deploy(String name, File archive) throws EjbContainerException
   {
      Deployment previous;
      synchronized (m_deployed)
      {
         previous = (Deployment)m_deployed.remove(name);
      }
      Deployment deployment = new Deployment();
      deployment.m_name = name;
      deployment.m_archive = archive;
      deployment.m_modified = lastModified(archive);
      synchronized (m_watched)
      {
         m_watched.put(name, deployment);
      }
      try
      {
         deployment.m_loaded = archive.isDirectory() ? archive : shadowCopy(name, archive);
         deployment.m_loader = new ApplicationClassLoader(getApplicationParentClassLoader());
         deployment.m_loader.addArchive(deployment.m_loaded);
         Application application = new Application(name, deployment.m_loader);
         EjbJarDeploymentDescriptor standard =
            EjbJarDeploymentDescriptor.createDeploymentDescriptor(deployment.m_loaded);
         HpmwDeploymentDescriptor proprietary = HpmwDeploymentDescriptor
            .createDeploymentDescriptor(deployment.m_loaded, standard, m_repository);
         if (standard.hasMessageDrivenBeans() && m_mdbManager == null)
            m_logger.warn("beansNotDeployed", name);
         for (Enumeration e = standard.getSessionBeans().elements(); e.hasMoreElements();)
            deployBean(deployment, application, (SessionDescriptor)e.nextElement(),
               proprietary);
         for (Enumeration e = standard.getEntityBeans().elements(); e.hasMoreElements();)
            deployBean(deployment, application, (EntityDescriptor)e.nextElement(),
               proprietary);
         if (standard.hasMessageDrivenBeans() && m_mdbManager != null)
         {
            deployment.m_messageDriven = true;
            m_mdbManager.processMessageBeansInApplication(Collections.singletonList(
               new DeploymentInfo(application, deployment.m_loaded, standard, proprietary)));
            m_mdbManager.startAll();
         }
      }
      catch (Exception e)
      {
         undeploy(deployment, null);
         if (previous != null)
            undeploy(previous, null);
         throw new EjbContainerException(ResourceManager.formatString(CLASS, "deployError",
            "Cannot deploy {0}: {1}", archive, e.toString()));
      }
      synchronized (m_deployed)
      {
         m_deployed.put(name, deployment);
      }
      if (previous != null)
         undeploy(previous, deployment);
      m_logger.info("deployed", name, archive);
   }

   /**
    * Undeploys an application: unbinds its homes, removes its instances and closes its class
    * loader. An unknown name is ignored.
    *
    * @param name the name of the application
    */
   public synchronized void undeploy(String name)
   {
      Deployment deployment;
      synchronized (m_deployed)
      {
         deployment = (Deployment)m_deployed.remove(name);
      }
      synchronized (m_watched)
      {
         m_watched.remove(name);
      }
      if (deployment != null)
      {
         undeploy(deployment, null);
         m_logger.info("undeployed", name);
      }
   }

   /**
    * Deploys a session or entity bean: its class loader, its home (started) and the home's names.
    */
   private void deployBean(Deployment deployment, Application application,
      DeploymentDescriptor dd, HpmwDeploymentDescriptor proprietary) throws Exception
   {
      ProprietaryEJBDescriptor config = proprietary.getBeanDescriptor(dd.getEjbName());
      if (config == null)
         config = ProprietaryEJBDescriptor.newDescriptor(dd, null, m_repository);
      SessionDescriptor session = dd instanceof SessionDescriptor ? (SessionDescriptor)dd : null;
      EjbClassLoader loader = new EjbClassLoader(deployment.m_loader, deployment.m_loaded,
         dd.getEjbClass(), session == null ? 0 : session.isStateful() ? 1 : 2, m_hotDeploy);
      deployment.m_loader.addEjbClassLoader(loader);
      loader.loadClass(dd.getEjbClass());
      EjbHome home = session == null ? (EjbHome)new EntityHomeImpl() : new SessionHomeImpl();
      home.initialize(dd, loader, application, J2EEContextFactory.createContext(dd,
         config.getReferences(), application, session != null
            && session.isBeanManagedTransaction() ? ServiceRepository.getUserTransaction() : null,
         ServiceRepository.getORB()));
      home.setConfiguration(config);
      if (session == null)
         ((EntityHomeImpl)home).start();
      else
         ((SessionHomeImpl)home).start();
      deployment.m_homes.add(home);
      String jndiName = config.getJndiName() != null ? config.getJndiName() : dd.getEjbName();
      Context naming = ServiceRepository.getNamingContext();
      if (home.getRemoteHomeForClient() != null)
         bind(deployment, naming, jndiName, home.getRemoteHomeForClient());
      if (home.getLocalHomeForClient() != null)
         bind(deployment, naming, "local/" + jndiName, home.getLocalHomeForClient());
   }

   private void bind(Deployment deployment, Context naming, String name, Object home)
      throws Exception
   {
      naming.rebind(name, home);
      if (m_iiop != null && home instanceof Remote)
         m_iiop.bind(name, (Remote)home);
      deployment.m_names.add(name);
      m_logger.info("bound", name);
   }

   /**
    * Unbinds the names of a deployment that its replacement (or null) does not bind, stops its
    * homes and closes its class loader.
    */
   private void undeploy(Deployment deployment, Deployment replacement)
   {
      if (replacement == null && deployment.m_messageDriven)
      {
         try
         {
            m_mdbManager.undeployMessageBeansInApplication(deployment.m_name);
         }
         catch (EjbContainerException e)
         {
            m_logger.warn("undeployFailed", deployment.m_name, e.getMessage());
         }
      }
      Context naming = ServiceRepository.getNamingContext();
      for (Iterator it = deployment.m_names.iterator(); it.hasNext();)
      {
         String name = (String)it.next();
         try
         {
            if (replacement == null || !replacement.m_names.contains(name))
            {
               naming.unbind(name);
               if (m_iiop != null)
                  m_iiop.unbind(name);
            }
         }
         catch (Exception e)
         {
            m_logger.warn("unbindFailed", e.toString());
         }
      }
      for (Iterator it = deployment.m_homes.iterator(); it.hasNext();)
      {
         Object home = it.next();
         if (home instanceof EntityHomeImpl)
            ((EntityHomeImpl)home).stop();
         else
            ((SessionHomeImpl)home).stop();
      }
      try
      {
         if (deployment.m_loader != null)
            deployment.m_loader.close();
      }
      catch (IOException e)
      {
         m_logger.warn("closeFailed", e.toString());
      }
      if (deployment.m_loaded != null && deployment.m_loaded != deployment.m_archive)
         deployment.m_loaded.delete();
   }

   /**
    * Copies a jar, so that a rebuilt jar can replace it while its classes are in use.
    */
   private File shadowCopy(String name, File archive) throws IOException
   {
      File folder = new File(System.getProperty("java.io.tmpdir"), "hpas-ejb");
      folder.mkdirs();
      File copy = File.createTempFile(name + "-", ".jar", folder);
      copy.deleteOnExit();
      Files.copy(archive.toPath(), copy.toPath(),
         java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      return copy;
   }

   /**
    * @return the latest modification time of a file, or of the files under a folder
    */
   private static long lastModified(File file)
   {
      long modified = file.lastModified();
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++)
         modified = Math.max(modified, lastModified(children[i]));
      return modified;
   }

   /**
    * Redeploys, every scan interval, the applications whose archive has changed since they were
    * last deployed (or failed to deploy).
    */
   private class Scanner implements Executable
   {
      public void execute()
      {
         while (m_scanning)
         {
            try
            {
               Thread.sleep(m_scanInterval);
            }
            catch (InterruptedException e)
            {
               return;
            }
            scan();
         }
      }
   }

   /**
    * Redeploys the applications whose archive has changed.
    */
   private void scan()
   {
      Object[] entries;
      synchronized (m_watched)
      {
         entries = m_watched.entrySet().toArray();
      }
      for (int i = 0; i < entries.length && m_scanning; i++)
      {
         Map.Entry entry = (Map.Entry)entries[i];
         Deployment deployment = (Deployment)entry.getValue();
         if (lastModified(deployment.m_archive) != deployment.m_modified)
         {
            try
            {
               deploy((String)entry.getKey(), deployment.m_archive);
            }
            catch (EjbContainerException e)
            {
               m_logger.error("deployFailed", entry.getKey(), e.getMessage());
            }
         }
      }
   }

   /**
    * What is kept of a deployed application.
    */
   private static class Deployment
   {
      String m_name;
      boolean m_messageDriven;
      File m_archive;
      File m_loaded;
      long m_modified;
      ApplicationClassLoader m_loader;
      List m_homes = new ArrayList();
      List m_names = new ArrayList();
   }

   private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private ServiceContext m_context;
   private TransactionManager m_tm;
   private ReferenceResolver m_resolver;
   private ClassLoaderService m_libraries;
   private CsfExecutorManager m_executorManager;
   private CsfJmsManager m_jmsManager;
   private MDBManager m_mdbManager;
   private IiopExporter m_iiop;
   private EjbConfigurationRepository m_repository;
   private boolean m_hotDeploy = true;
   private long m_scanInterval = 2000;
   private volatile boolean m_scanning;
   private Map m_configured = new LinkedHashMap();
   private Map m_deployed = new LinkedHashMap();
   /**
    * The last deployment asked for of each application, deployed or failed.
    */
   private Map m_watched = new LinkedHashMap();
}
