package com.hp.mwlabs.j2ee.containers.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet's configuration: its name, its init parameters and its web application's context.
 */
public class ServletConfigImpl implements ServletConfig
{
   public static final String CLASS = ServletConfigImpl.class.getName();

   /**
    * @param name the servlet name
    * @param parameters the init parameters, names to values
    * @param context the web application's context
    */
   public ServletConfigImpl(String name, Hashtable parameters, ServletContext context)
   {
      m_name = name;
      m_parameters = parameters;
      m_context = context;
   }

   public String getServletName()
   {
      return m_name;
   }

   public ServletContext getServletContext()
   {
      return m_context;
   }

   public String getInitParameter(String name)
   {
      return (String)m_parameters.get(name);
   }

   public Enumeration getInitParameterNames()
   {
      return m_parameters.keys();
   }

   private String m_name;
   private Hashtable m_parameters;
   private ServletContext m_context;
}
