/*
 * Answers ServletContext calls mostly by delegating to the WebApplicationBean. Resources come from
 * the application's directory when it has one, else from its archive. Init parameters, MIME
 * mappings and the display name come from its deployment descriptor, and dispatchers from its
 * servlet mapping and holders. Only the attributes are kept here, in a map locked on each access.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.net.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The servlet API's view of a web application (Servlet 2.3): its resources, its init parameters,
 * its attributes and its log. The attribute <code>javax.servlet.context.tempdir</code> holds the
 * application's temporary directory.
 */
public class ServletContextImpl implements ServletContext
{
   public static final String CLASS = ServletContextImpl.class.getName();

   /**
    * @param application the web application
    */
   public ServletContextImpl(WebApplicationBean application)
   {
      m_application = application;
   }

   public ServletContext getContext(String uri)
   {
      // Yields null when the container returns no application for the URI.
      WebApplicationBean other = m_application.getContainer().getWebApplication(uri);
      return other != null ? other.getServletContext() : null;
   }

   public int getMajorVersion()
   {
      return 2;
   }

   public int getMinorVersion()
   {
      return 3;
   }

   /**
    * @return the type from the application's MIME mappings, else from the JDK's table
    */
   public String getMimeType(String file)
   {
      // The extension is the text after the last dot, so "a.tar.gz" looks up "gz"; with no dot or
      // no descriptor mapping, the JDK's guess from the file name is used.
      int dot = file.lastIndexOf('.');
      String type = dot >= 0 ? (String)m_application.getDeploymentDescriptor().getMimeMappings().get(file.substring(dot + 1)) : null;
      return type != null ? type : URLConnection.guessContentTypeFromName(file);
   }

   public Set getResourcePaths(String path)
   {
      // A trailing slash lets child names be appended directly, e.g. "/WEB-INF" becomes
      // "/WEB-INF/".
      if (!path.endsWith("/"))
         path = path + "/";
      Set paths = new HashSet();
      File directory = m_application.getDirectory();
      if (directory != null)
      {
         // list() gives null for a missing or non-directory path; the loop guard then leaves the
         // set empty.
         String[] names = new File(directory, path).list();
         for (int i = 0; names != null && i < names.length; i++)
            paths.add(path + names[i] + (new File(new File(directory, path), names[i]).isDirectory() ? "/" : ""));
      }
      else
      {
         // Archive entry names carry no leading slash, so "/WEB-INF/" is matched as "WEB-INF/".
         String prefix = path.substring(1);
         for (Enumeration entries = m_application.getArchive().entries(); entries.hasMoreElements();)
         {
            String name = ((JarEntry)entries.nextElement()).getName();
            // Only entries strictly below the prefix count; a deeper entry is cut after its next
            // slash, so "WEB-INF/lib/a.jar" adds "/WEB-INF/lib/", and the set keeps each
            // subdirectory once.
            if (name.startsWith(prefix) && name.length() > prefix.length())
            {
               int slash = name.indexOf('/', prefix.length());
               paths.add("/" + (slash < 0 ? name : name.substring(0, slash + 1)));
            }
         }
      }
      // Nothing found yields null rather than an empty set.
      return paths.isEmpty() ? null : Collections.unmodifiableSet(paths);
   }

   public URL getResource(String path) throws MalformedURLException
   {
      // Only absolute paths within the application are accepted.
      if (!path.startsWith("/"))
         throw new MalformedURLException(path);
      File directory = m_application.getDirectory();
      if (directory != null)
      {
         File file = new File(directory, path.substring(1));
         return file.exists() ? file.toURI().toURL() : null;
      }
      JarFile archive = m_application.getArchive();
      // Builds a jar URL: archive "/apps/shop.war" and path "/index.jsp" give
      // "jar:file:/apps/shop.war!/index.jsp".
      return archive.getEntry(path.substring(1)) != null
         ? new URL("jar:" + new File(archive.getName()).toURI() + "!" + path) : null;
   }

   public InputStream getResourceAsStream(String path)
   {
      // Any IOException, including the MalformedURLException for a path without a leading slash,
      // yields null.
      try
      {
         URL url = getResource(path);
         return url != null ? url.openStream() : null;
      }
      catch (IOException e)
      {
         return null;
      }
   }

   /**
    * @param path a path in the web application, starting with <code>/</code>, with an optional
    *        query string; <code>.</code> and <code>..</code> elements are resolved
    * @return a dispatcher to the servlet the path maps to, or null
    */
   public RequestDispatcher getRequestDispatcher(String path)
   {
      if (path == null || !path.startsWith("/"))
         return null;
      // Only the first '?' splits the path from the query string passed to the dispatcher.
      int query = path.indexOf('?');
      String inner = "";
      String[] elements = PathUtils.getPathElements(query < 0 ? path : path.substring(0, query));
      // Elements a, ., b, .., c build "/a", "/a", "/a/b", "/a", "/a/c"; a ".." at the root leaves
      // "" because of the max with 0, so the path never climbs above the application.
      for (int i = 0; i < elements.length; i++)
      {
         if (elements[i].equals(".."))
            inner = inner.substring(0, Math.max(inner.lastIndexOf('/'), 0));
         else if (!elements[i].equals("."))
            inner = inner + "/" + elements[i];
      }
      // An empty result becomes "/", and a trailing slash of the request is kept, e.g. "/dir/".
      if (inner.length() == 0 || path.endsWith("/"))
         inner = inner + "/";
      // match[0] is the servlet name, match[1] the servlet path and match[2] the path info, as
      // passed below.
      String[] match = m_application.map(inner);
      ServletHolder holder = match != null ? m_application.getServletHolder(match[0]) : null;
      if (holder == null)
         return null;
      // The root context "/" becomes "" so the dispatcher's URI does not start with "//".
      String context = m_application.getContextPath().equals("/") ? "" : m_application.getContextPath();
      return new RequestDispatcherImpl(m_application, holder, context + inner, match[1], match[2],
         query < 0 ? null : path.substring(query + 1));
   }

   /**
    * @param name a servlet name
    * @return a dispatcher to that servlet, keeping the request's paths, or null
    */
   public RequestDispatcher getNamedDispatcher(String name)
   {
      ServletHolder holder = m_application.getServletHolder(name);
      // A null URI tells the dispatcher to keep the request's paths and query string.
      return holder != null ? new RequestDispatcherImpl(m_application, holder, null, null, null, null) : null;
   }

   /**
    * @deprecated always null, as Servlet 2.1 and later require
    */
   public Servlet getServlet(String name)
   {
      return null;
   }

   /**
    * @deprecated always empty, as Servlet 2.1 and later require
    */
   public Enumeration getServlets()
   {
      return new Vector().elements();
   }

   /**
    * @deprecated always empty, as Servlet 2.1 and later require
    */
   public Enumeration getServletNames()
   {
      return new Vector().elements();
   }

   public void log(String message)
   {
      // Messages are prefixed with the context path so entries from several applications can be
      // told apart.
      m_application.getLogger().info("servletLog", m_application.getContextPath() + ": " + message);
   }

   /**
    * @deprecated use log(String, Throwable)
    */
   public void log(Exception exception, String message)
   {
      log(message, exception);
   }

   public void log(String message, Throwable throwable)
   {
      m_application.getLogger().error("servletLog", m_application.getContextPath() + ": " + message, throwable);
   }

   public String getRealPath(String path)
   {
      File directory = m_application.getDirectory();
      // An application served from its archive has no real path, so null is returned.
      return directory != null ? new File(directory, path).getAbsolutePath() : null;
   }

   public String getServerInfo()
   {
      return "hpas servlet container/1.0";
   }

   public String getInitParameter(String name)
   {
      return (String)m_application.getDeploymentDescriptor().getContextParameters().get(name);
   }

   public Enumeration getInitParameterNames()
   {
      return m_application.getDeploymentDescriptor().getContextParameters().keys();
   }

   public Object getAttribute(String name)
   {
      synchronized (m_attributes)
      {
         return m_attributes.get(name);
      }
   }

   public Enumeration getAttributeNames()
   {
      synchronized (m_attributes)
      {
         return new Vector(m_attributes.keySet()).elements();
      }
   }

   public void setAttribute(String name, Object value)
   {
      // A null value removes the name instead of storing null.
      if (value == null)
      {
         removeAttribute(name);
         return;
      }
      synchronized (m_attributes)
      {
         m_attributes.put(name, value);
      }
   }

   public void removeAttribute(String name)
   {
      synchronized (m_attributes)
      {
         m_attributes.remove(name);
      }
   }

   public String getServletContextName()
   {
      return m_application.getDeploymentDescriptor().getDisplayName();
   }

   private WebApplicationBean m_application;
   private Map m_attributes = new HashMap();
}
