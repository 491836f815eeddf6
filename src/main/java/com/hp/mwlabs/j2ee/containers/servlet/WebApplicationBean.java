package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.services.classloader.LibraryClassLoader;
import com.hp.mwlabs.as.services.library.OptionalPackage;
import com.hp.mwlabs.as.services.servlet.ServletContainerService;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.HPDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.http.HttpSessionImpl;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspContainerRuntimeEnvironmentImpl;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.security.auth.Subject;
import javax.servlet.Servlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * A running web application: an exploded folder or a WAR file served under a context path. It
 * holds the application's <code>web.xml</code> model, its effective configuration (the
 * container's, overridden by the application's <code>WEB-INF/hp-web.xml</code>), its class
 * loader, its servlets and their mappings (the container's common ones, then the application's
 * own), and its servlet context. It owns the application's sessions.
 */
public class WebApplicationBean implements SessionOwner
{
   public static final String CLASS = WebApplicationBean.class.getName();

   /**
    * @param container the servlet container
    * @param contextPath the context path, <code>/</code> or <code>/name</code>
    * @param location the folder or WAR file of the application
    */
   public WebApplicationBean(ServletContainerService container, String contextPath, File location)
   {
      m_container = container;
      m_contextPath = contextPath;
      m_location = location;
      m_ownerName = contextPath.equals("/") ? "ROOT" : contextPath.substring(1).replace('/', '_');
   }

   /**
    * Reads the descriptors, checks the optional packages that the manifest requires against the
    * server-wide libraries, makes the class loader and the <code>java:</code> context, and starts
    * the listeners and the servlets to load on start-up.
    *
    * @throws Exception if the application cannot be started
    */
   public void start() throws Exception
   {
      if (m_location.isDirectory())
         m_directory = m_location;
      else
         m_archive = new JarFile(m_location);
      InputStream in = openEntry("WEB-INF/web.xml");
      if (in != null)
      {
         try
         {
            m_descriptor = DeploymentDescriptor.parse(in);
         }
         finally
         {
            in.close();
         }
      }
      else
         m_descriptor = new DeploymentDescriptor();
      URL hpdd = getEntryURL(HPDeploymentDescriptor.LOCATION);
      if (hpdd != null)
         m_configuration = new DelegatingWebApplicationConfiguration(m_container.getConfiguration(),
            new HPDeploymentDescriptor(hpdd), m_channel);
      else
         m_configuration = m_container.getConfiguration();
      ClassLoader parent = m_container.getWebApplicationParentClassLoader();
      InputStream manifest = openEntry("META-INF/MANIFEST.MF");
      if (manifest != null && parent instanceof LibraryClassLoader)
      {
         try
         {
            ((LibraryClassLoader)parent).checkValidity(
               OptionalPackage.getRequiredPackages(new Manifest(manifest)));
         }
         finally
         {
            manifest.close();
         }
      }
      m_classLoader = new WebApplicationClassLoader(parent, m_archive, m_directory,
         m_configuration.isServletReloading());
      m_javaContext = J2EEContextFactory.createContext(m_descriptor, null,
         new Application(m_contextPath, m_classLoader), ServiceRepository.getUserTransaction(),
         null);
      m_classLoader.setLibraries(openLibraries());
      m_context = new ServletContextImpl(this);
      m_context.setAttribute("javax.servlet.context.tempdir", getWorkDirectory());
      JspContainerRuntimeEnvironmentImpl.install(m_context, m_classLoader,
         m_descriptor.getEnvironmentElement(), m_directory, getWorkDirectory());

      // The JSP servlet serves *.jsp unless the container or the application names its own
      // servlet "jsp" (to give it init parameters) or maps *.jsp otherwise.
      Vector jsp = new Vector();
      jsp.add(new ServletDescriptor(m_descriptor, DomUtils.parseString("<servlet><servlet-name>jsp</servlet-name><servlet-class>"
         + JspServlet.CLASS + "</servlet-class></servlet>").getDocumentElement()));
      addServlets(jsp.elements(), new Vector(Collections.singleton(new ServletMapping("jsp", "*.jsp"))).elements());
      addServlets(m_configuration.getServletDescriptors(), m_configuration.getServletMappings());
      addServlets(m_descriptor.getServletDescriptors().getServletDescriptors(),
         m_descriptor.getServletMappings().getServletMappings());

      ClassLoader previous = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(m_classLoader);
      try
      {
         for (Enumeration names = m_descriptor.getListeners().elements(); names.hasMoreElements();)
            m_listeners.add(m_classLoader.loadClass((String)names.nextElement()).newInstance());
         Object[] listeners = getListeners(ServletContextListener.class);
         for (int i = 0; i < listeners.length; i++)
            ((ServletContextListener)listeners[i]).contextInitialized(new ServletContextEvent(m_context));
      }
      finally
      {
         Thread.currentThread().setContextClassLoader(previous);
      }
      List startup = new ArrayList();
      for (Iterator it = m_servlets.values().iterator(); it.hasNext();)
      {
         ServletHolder holder = (ServletHolder)it.next();
         int order = holder.getDescriptor().getLoadOnStartup();
         if (order >= 0)
         {
            int i = 0;
            while (i < startup.size() && ((ServletHolder)startup.get(i)).getDescriptor().getLoadOnStartup() <= order)
               i++;
            startup.add(i, holder);
         }
      }
      for (int i = 0; i < startup.size(); i++)
         ((ServletHolder)startup.get(i)).getServlet();
      m_logger.info("started", m_contextPath, m_location);
   }

   /**
    * Destroys the servlets and tells the listeners the application ends.
    */
   public void stop()
   {
      for (Iterator it = m_servlets.values().iterator(); it.hasNext();)
         ((ServletHolder)it.next()).destroy();
      Object[] listeners = getListeners(ServletContextListener.class);
      for (int i = listeners.length - 1; i >= 0; i--)
         ((ServletContextListener)listeners[i]).contextDestroyed(new ServletContextEvent(m_context));
      if (m_archive != null)
      {
         try
         {
            m_archive.close();
         }
         catch (IOException e)
         {
            m_logger.warn("cannotClose", m_location, e);
         }
      }
      m_logger.info("stopped", m_contextPath);
   }

   /**
    * Adds servlets and mappings; a servlet or mapping of an earlier call with the same name or
    * pattern is replaced.
    */
   private void addServlets(Enumeration descriptors, Enumeration mappings)
   {
      while (descriptors.hasMoreElements())
      {
         ServletDescriptor descriptor = (ServletDescriptor)descriptors.nextElement();
         m_servlets.put(descriptor.getName(), new ServletHolder(this, descriptor));
      }
      while (mappings.hasMoreElements())
      {
         ServletMapping mapping = (ServletMapping)mappings.nextElement();
         m_mappings.put(mapping.getURLPattern(), mapping.getName());
      }
   }

   /**
    * Maps a path of the application to a servlet by the servlet mappings: an exact pattern
    * first, then the longest <code>/prefix/*</code>, then <code>*.extension</code>, then the
    * default <code>/</code>.
    *
    * @param path the decoded path after the context path, starting with <code>/</code>
    * @return the servlet name, the servlet path and the path info (or null), or null if no
    *         mapping matches
    */
   public String[] map(String path)
   {
      String name = (String)m_mappings.get(path);
      if (name != null)
         return new String[] { name, path, null };
      for (String prefix = path; ; prefix = prefix.substring(0, prefix.lastIndexOf('/')))
      {
         name = (String)m_mappings.get(prefix + "/*");
         if (name != null)
            return new String[] { name, prefix, path.length() > prefix.length() ? path.substring(prefix.length()) : null };
         if (prefix.length() == 0)
            break;
      }
      String last = path.substring(path.lastIndexOf('/') + 1);
      if (last.lastIndexOf('.') >= 0)
      {
         name = (String)m_mappings.get("*" + last.substring(last.lastIndexOf('.')));
         if (name != null)
            return new String[] { name, path, null };
      }
      name = (String)m_mappings.get("/");
      return name != null ? new String[] { name, path, null } : null;
   }

   /**
    * @param name a servlet name
    * @return the servlet, or null if the application has none of that name
    */
   public ServletHolder getServletHolder(String name)
   {
      return (ServletHolder)m_servlets.get(name);
   }

   /**
    * Runs a servlet for a request, with the application's class loader as the thread's context
    * class loader and the application's <code>java:</code> context as the thread's.
    *
    * @param servlet the servlet
    * @param request the request
    * @param response the response
    * @throws ServletException if the servlet fails
    * @throws IOException if the servlet fails to read or write
    */
   public void invokeServlet(Servlet servlet, ServletRequest request, ServletResponse response)
      throws ServletException, IOException
   {
      ClassLoader previous = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(m_classLoader);
      JndiContextManager naming = ServiceRepository.getJndiContextManager();
      naming.setContext(m_javaContext);
      try
      {
         servlet.service(request, response);
      }
      finally
      {
         naming.unsetContext(m_javaContext);
         Thread.currentThread().setContextClassLoader(previous);
      }
   }

   /**
    * Opens the library jars of <code>WEB-INF/lib</code>. Those of a WAR file are first copied to
    * the application's temporary directory.
    */
   private JarFile[] openLibraries() throws IOException
   {
      List jars = new ArrayList();
      if (m_directory != null)
      {
         File[] files = new File(m_directory, "WEB-INF/lib").listFiles();
         for (int i = 0; files != null && i < files.length; i++)
         {
            if (files[i].getName().endsWith(".jar"))
               jars.add(new JarFile(files[i]));
         }
      }
      else
      {
         File lib = new File(getWorkDirectory(), "WEB-INF/lib");
         for (Enumeration entries = m_archive.entries(); entries.hasMoreElements();)
         {
            JarEntry entry = (JarEntry)entries.nextElement();
            String name = entry.getName();
            if (name.startsWith("WEB-INF/lib/") && name.endsWith(".jar") && name.indexOf('/', 12) < 0)
            {
               lib.mkdirs();
               File copy = new File(lib, name.substring(12));
               InputStream in = m_archive.getInputStream(entry);
               OutputStream out = new FileOutputStream(copy);
               try
               {
                  byte[] buffer = new byte[8192];
                  for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                     out.write(buffer, 0, n);
               }
               finally
               {
                  in.close();
                  out.close();
               }
               jars.add(new JarFile(copy));
            }
         }
      }
      return (JarFile[])jars.toArray(new JarFile[jars.size()]);
   }

   private InputStream openEntry(String name) throws IOException
   {
      if (m_directory != null)
      {
         File file = new File(m_directory, name);
         return file.isFile() ? new java.io.FileInputStream(file) : null;
      }
      JarEntry entry = m_archive.getJarEntry(name);
      return entry != null ? m_archive.getInputStream(entry) : null;
   }

   private URL getEntryURL(String name) throws IOException
   {
      if (m_directory != null)
      {
         File file = new File(m_directory, name);
         return file.isFile() ? file.toURI().toURL() : null;
      }
      return m_archive.getJarEntry(name) != null
         ? new URL("jar:" + m_location.toURI() + "!/" + name) : null;
   }

   /**
    * @return the application's own folder in the effective temporary directory
    */
   public File getWorkDirectory()
   {
      File work = new File(m_configuration.getTemporaryDirectory(), "hpas-" + m_ownerName);
      work.mkdirs();
      return work;
   }

   /**
    * @param type a listener interface
    * @return the application's listeners of that type, in <code>web.xml</code> order
    */
   public Object[] getListeners(Class type)
   {
      List found = new ArrayList();
      for (int i = 0; i < m_listeners.size(); i++)
      {
         if (type.isInstance(m_listeners.get(i)))
            found.add(m_listeners.get(i));
      }
      return found.toArray();
   }

   /**
    * Tells the session listeners that a session is created.
    *
    * @param session the new session
    */
   public void fireSessionCreated(HttpSessionImpl session)
   {
      Object[] listeners = getListeners(HttpSessionListener.class);
      for (int i = 0; i < listeners.length; i++)
         ((HttpSessionListener)listeners[i]).sessionCreated(new HttpSessionEvent(session));
   }

   /**
    * Tells the session listeners that a session ends.
    *
    * @param session the ending session
    */
   public void fireSessionDestroyed(HttpSessionImpl session)
   {
      Object[] listeners = getListeners(HttpSessionListener.class);
      for (int i = 0; i < listeners.length; i++)
         ((HttpSessionListener)listeners[i]).sessionDestroyed(new HttpSessionEvent(session));
   }

   /**
    * Binds a session that a request found or created to this application.
    *
    * @param session the session
    */
   public void initializeSession(HttpSessionImpl session)
   {
      session.setWebApplication(this);
   }

   /**
    * @return true if the applications of the container share one sign-on session
    */
   public boolean isSingleSignon()
   {
      return m_container.getConfiguration().isSingleSignOn();
   }

   /**
    * @param subject a signed-in subject
    * @return the principal naming the user: the access provider's answer, else the subject's
    *         first principal
    */
   public Principal getPrimaryPrincipal(Subject subject)
   {
      AccessProvider provider = m_container.getAccessProvider();
      if (provider != null)
         return provider.getPrimaryPrincipal(subject);
      Iterator principals = subject.getPrincipals().iterator();
      return principals.hasNext() ? (Principal)principals.next() : null;
   }

   /**
    * @param subject a signed-in subject
    * @param roles role names of this application
    * @param requestURI the URI of the request that asks
    * @return true if the access provider gives the subject one of the roles
    */
   public boolean isUserInRoles(Subject subject, String[] roles, String requestURI)
   {
      AccessProvider provider = m_container.getAccessProvider();
      return provider != null && provider.isUserInRoles(subject, roles);
   }

   public String getOwnerName()
   {
      return m_ownerName;
   }

   public String getOwnerInstanceId()
   {
      return m_container.getInstanceId();
   }

   /**
    * @return the session manager of the container
    */
   public SessionManagerConnection getSessionManagerConnection()
   {
      return m_container.getSessionManagerConnection();
   }

   /**
    * @return the container the application runs in
    */
   public ServletContainerService getContainer()
   {
      return m_container;
   }

   /**
    * @return the context path, <code>/</code> or <code>/name</code>
    */
   public String getContextPath()
   {
      return m_contextPath;
   }

   /**
    * @return the application's folder, or null for a WAR file
    */
   public File getDirectory()
   {
      return m_directory;
   }

   /**
    * @return the WAR file, or null for a folder
    */
   public JarFile getArchive()
   {
      return m_archive;
   }

   /**
    * @return the <code>web.xml</code> model
    */
   public DeploymentDescriptor getDeploymentDescriptor()
   {
      return m_descriptor;
   }

   /**
    * @return the effective configuration of the application
    */
   public WebApplicationConfiguration getConfiguration()
   {
      return m_configuration;
   }

   /**
    * @return the class loader of the application
    */
   public WebApplicationClassLoader getClassLoader()
   {
      return m_classLoader;
   }

   /**
    * @return the servlet context of the application
    */
   public ServletContextImpl getServletContext()
   {
      return m_context;
   }

   /**
    * @return the logger of the container
    */
   public Logger getLogger()
   {
      return m_logger;
   }

   /**
    * @param key a message key of this class's bundle
    * @param arg the argument of the message
    * @return the message
    */
   public String getMessage(String key, Object arg)
   {
      return ResourceManager.formatString(CLASS, key, key + " {0}", arg);
   }

   private LogChannel m_channel = LogChannelFactory.getChannel("servlet");
   private Logger m_logger = m_channel.getLogger();
   private ServletContainerService m_container;
   private String m_contextPath;
   private String m_ownerName;
   private File m_location;
   private File m_directory;
   private JarFile m_archive;
   private DeploymentDescriptor m_descriptor;
   private WebApplicationConfiguration m_configuration;
   private WebApplicationClassLoader m_classLoader;
   private JavaContext m_javaContext;
   private ServletContextImpl m_context;
   private Map m_servlets = new LinkedHashMap();
   private Map m_mappings = new LinkedHashMap();
   private List m_listeners = new ArrayList();
}
