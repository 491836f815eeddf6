package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspServlet;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.ServletContainerAdapter;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One servlet of a web application: its descriptor, its class loader and its instance (the JSP
 * servlet for a servlet given by its <code>jsp-file</code>). The
 * instance is made and initialized on first use; with servlet reloading, a changed class makes a
 * new class loader and a new instance on the next use.
 */
public class ServletHolder
{
   public static final String CLASS = ServletHolder.class.getName();

   /**
    * @param application the web application
    * @param descriptor the servlet's descriptor
    */
   public ServletHolder(WebApplicationBean application, ServletDescriptor descriptor)
   {
      m_application = application;
      m_descriptor = descriptor;
   }

   /**
    * @return the servlet's descriptor
    */
   public ServletDescriptor getDescriptor()
   {
      return m_descriptor;
   }

   /**
    * Returns the initialized servlet, loading, reloading and initializing it as needed.
    *
    * @return the servlet
    * @throws ServletException if the servlet cannot be loaded or initialized
    */
   public synchronized Servlet getServlet() throws ServletException
   {
      String className = m_descriptor.getClassName();
      // A servlet given by its jsp-file is the JSP servlet, told the page on each request.
      final String jspFile = className == null ? m_descriptor.getJspFile() : null;
      if (jspFile != null && jspFile.length() > 0)
         className = JspServlet.CLASS;
      if (m_servlet != null && m_application.getConfiguration().isServletReloading()
         && m_loader.isModified(className))
      {
         m_application.getLogger().info("reloadServlet", m_descriptor.getName(), className);
         destroy();
      }
      if (m_servlet == null)
      {
         if (className == null)
            throw new ServletException(m_application.getMessage("noServletClass", m_descriptor.getName()));
         ServletClassLoader loader = new ServletClassLoader(m_application.getClassLoader(), className);
         Servlet servlet;
         try
         {
            servlet = (Servlet)loader.loadClass(className).newInstance();
         }
         catch (Exception e)
         {
            throw new ServletException(m_application.getMessage("cannotLoad", className), e);
         }
         catch (LinkageError e)
         {
            throw new ServletException(m_application.getMessage("cannotLoad", className), e);
         }
         ClassLoader previous = Thread.currentThread().getContextClassLoader();
         Thread.currentThread().setContextClassLoader(m_application.getClassLoader());
         try
         {
            servlet.init(new ServletConfigImpl(m_descriptor.getName(),
               m_descriptor.getInitParameters(), m_application.getServletContext()));
         }
         finally
         {
            Thread.currentThread().setContextClassLoader(previous);
         }
         m_loader = loader;
         m_servlet = jspFile == null || jspFile.length() == 0 ? servlet : new JspFileServlet(servlet, jspFile);
      }
      return m_servlet;
   }

   /**
    * Destroys the servlet instance, if there is one.
    */
   public synchronized void destroy()
   {
      if (m_servlet != null)
      {
         try
         {
            m_servlet.destroy();
         }
         catch (RuntimeException e)
         {
            m_application.getLogger().warn("destroyFailed", m_descriptor.getName(), e);
         }
         m_servlet = null;
         m_loader = null;
      }
   }

   /**
    * The JSP servlet serving the page of a <code>jsp-file</code> servlet.
    */
   private static class JspFileServlet implements Servlet
   {
      JspFileServlet(Servlet servlet, String jspFile)
      {
         m_jsp = servlet;
         m_jspFile = jspFile.startsWith("/") ? jspFile : "/" + jspFile;
      }

      public void init(ServletConfig config) throws ServletException
      {
         m_jsp.init(config);
      }

      public ServletConfig getServletConfig()
      {
         return m_jsp.getServletConfig();
      }

      public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
      {
         request.setAttribute(ServletContainerAdapter.JSP_FILE, m_jspFile);
         m_jsp.service(request, response);
      }

      public String getServletInfo()
      {
         return m_jsp.getServletInfo();
      }

      public void destroy()
      {
         m_jsp.destroy();
      }

      private Servlet m_jsp;
      private String m_jspFile;
   }

   private WebApplicationBean m_application;
   private ServletDescriptor m_descriptor;
   private ServletClassLoader m_loader;
   private Servlet m_servlet;
}
