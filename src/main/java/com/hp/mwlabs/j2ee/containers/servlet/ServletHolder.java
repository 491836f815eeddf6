package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * One servlet of a web application: its descriptor, its class loader and its instance. The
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
         m_servlet = servlet;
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

   private WebApplicationBean m_application;
   private ServletDescriptor m_descriptor;
   private ServletClassLoader m_loader;
   private Servlet m_servlet;
}
