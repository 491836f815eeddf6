package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.services.classloader.ClasspathProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The JSP engine's view of a web application, set up by the container when the application
 * starts: it gives the JSP servlet its context attributes, resolves the tag library DTDs to the
 * copies in the JSP API jar, and maps tag library URIs (the <code>taglib</code> entries of
 * <code>web.xml</code>, else paths in the application) to their descriptors for the
 * <code>tld:</code> URLs, found by the class loader of the running application.
 */
public class JspContainerRuntimeEnvironmentImpl implements JspContainerRuntimeEnvironment, EntityResolver
{
   public static final String CLASS = JspContainerRuntimeEnvironmentImpl.class.getName();

   private static final String URN = "urn:jsptld:";
   private static final Map s_environments = new WeakHashMap();

   /**
    * @param context the application's servlet context
    * @param webXml the root of the application's <code>web.xml</code>, or null
    */
   public JspContainerRuntimeEnvironmentImpl(ServletContext context, Element webXml)
   {
      m_context = context;
      Vector children = webXml != null ? DomUtils.getChildElements(webXml) : new Vector();
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         if ("taglib".equals(child.getTagName()))
            m_taglibs.put(DomUtils.getTextFromTagName(child, "taglib-uri"),
               DomUtils.getTextFromTagName(child, "taglib-location"));
      }
   }

   /**
    * Sets the context attributes the JSP servlet reads.
    *
    * @param context the application's servlet context
    * @param loader the application's class loader
    * @param webXml the root of the application's <code>web.xml</code>, or null
    * @param directory the application's folder, or null for a WAR file
    * @param workDirectory the application's temporary folder (holding a WAR file's libraries)
    */
   public static void install(ServletContext context, ClassLoader loader, Element webXml,
      File directory, File workDirectory)
   {
      JspContainerRuntimeEnvironmentImpl environment = new JspContainerRuntimeEnvironmentImpl(context, webXml);
      synchronized (s_environments)
      {
         s_environments.put(loader, environment);
      }
      // The libraries of a WAR file are read from their copies in the temporary folder; the
      // classes of its WEB-INF/classes are not on the compile class path.
      StringBuffer path = new StringBuffer();
      if (directory != null)
         path.append(new File(directory, "WEB-INF/classes").getPath());
      File[] jars = new File(directory != null ? directory : workDirectory, "WEB-INF/lib").listFiles();
      for (int i = 0; jars != null && i < jars.length; i++)
         path.append(File.pathSeparator).append(jars[i].getPath());
      if (loader.getParent() instanceof ClasspathProvider)
         path.append(File.pathSeparator).append(((ClasspathProvider)loader.getParent()).getClasspath());
      path.append(File.pathSeparator).append(getLocation(JspPageBase.class));
      path.append(File.pathSeparator).append(getLocation(Servlet.class));
      path.append(File.pathSeparator).append(System.getProperty("java.class.path"));
      context.setAttribute(JspServlet.INIT_PARAM_NAME_WORK_DIR, new File(workDirectory, "jsp"));
      context.setAttribute("com.hp.servlet.class.path", path.toString());
      context.setAttribute("com.hp.servlet.classloader", loader);
      context.setAttribute("com.hp.servlet.jsp.runtime", environment);
   }

   /**
    * @return the environment of the application whose class loader is the thread's context
    *         class loader (or one of its parents), or null
    */
   public static JspContainerRuntimeEnvironmentImpl getCurrent()
   {
      synchronized (s_environments)
      {
         for (ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent())
         {
            if (s_environments.containsKey(loader))
               return (JspContainerRuntimeEnvironmentImpl)s_environments.get(loader);
         }
      }
      return null;
   }

   public EntityResolver getEntityResolver()
   {
      return this;
   }

   /**
    * Serves the tag library DTDs from the JSP API jar.
    */
   public InputSource resolveEntity(String publicId, String systemId)
   {
      String name = null;
      if ((publicId != null && publicId.indexOf("Tag Library 1.1") >= 0) || (systemId != null && systemId.endsWith("_1_1.dtd")))
         name = "web-jsptaglibrary_1_1.dtd";
      else if ((publicId != null && publicId.indexOf("Tag Library 1.2") >= 0) || (systemId != null && systemId.endsWith("_1_2.dtd")))
         name = "web-jsptaglibrary_1_2.dtd";
      URL dtd = name != null ? Servlet.class.getResource("/javax/servlet/jsp/resources/" + name) : null;
      if (dtd == null)
         return null;
      InputSource source = new InputSource(dtd.toExternalForm());
      source.setPublicId(publicId);
      return source;
   }

   /**
    * @param uri a tag library URI, as a page's taglib directive or XML view gives it
    * @return the descriptor: by the <code>web.xml</code> entry for the URI, else the URI taken
    *         as a path in the application; null if there is none
    */
   public URL getTagLibraryURL(String uri) throws MalformedURLException
   {
      String bare = uri.startsWith(URN) ? uri.substring(URN.length()) : uri;
      String location = (String)m_taglibs.get(uri);
      if (location == null)
         location = (String)m_taglibs.get(bare);
      if (location == null)
         location = bare;
      if (location.indexOf(':') > 0)
         return new URL(location);
      return m_context.getResource(location.startsWith("/") ? location : "/WEB-INF/" + location);
   }

   private static String getLocation(Class type)
   {
      try
      {
         return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      }
      catch (Exception e)
      {
         return "";
      }
   }

   private ServletContext m_context;
   private Map m_taglibs = new HashMap();
}
