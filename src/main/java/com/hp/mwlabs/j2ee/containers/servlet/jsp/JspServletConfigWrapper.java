/*
 * Passes every call through to the JSP servlet's configuration, so a page sees that servlet's
 * name, context and init parameters. Only the wrapped configuration is held.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration a page gets: the JSP servlet's.
 */
public class JspServletConfigWrapper implements ServletConfig
{
   public static final String CLASS = JspServletConfigWrapper.class.getName();

   /**
    * @param config the JSP servlet's configuration
    */
   public JspServletConfigWrapper(ServletConfig config)
   {
      // Stored as given; with a null configuration every later call fails.
      m_config = config;
   }

   public String getServletName()
   {
      return m_config.getServletName();
   }

   public ServletContext getServletContext()
   {
      return m_config.getServletContext();
   }

   public String getInitParameter(String name)
   {
      return m_config.getInitParameter(name);
   }

   public Enumeration getInitParameterNames()
   {
      return m_config.getInitParameterNames();
   }

   private ServletConfig m_config;
}
