package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.common.lang.LocalizedIllegalStateException;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;

/**
 * Forwards a request to, or includes, another servlet of the same web application. The target's
 * paths and query string are laid over the request's for the call: the query string is pushed
 * on <code>$QUERY_STRINGS$</code> (its parameters hide the request's), and an include runs with
 * <code>$FORWARD$</code> false, so the included servlet cannot change the response's headers.
 */
public class RequestDispatcherImpl implements RequestDispatcher
{
   public static final String CLASS = RequestDispatcherImpl.class.getName();

   private static final String[] PATH_KEYS = { "$PATH$", "$SERVLET_PATH$", "$PATH_INFO$",
      "$QUERY_STRING$", "$SECURITY_ROLE_REFS$", "$PARAMETERS$", "$FORWARD$" };

   /**
    * @param application the web application
    * @param holder the target servlet
    * @param uri the target's request URI, or null for a named dispatcher
    * @param servletPath the target's servlet path
    * @param pathInfo the target's path info, or null
    * @param queryString the target's query string, or null
    */
   public RequestDispatcherImpl(WebApplicationBean application, ServletHolder holder, String uri,
      String servletPath, String pathInfo, String queryString)
   {
      m_application = application;
      m_holder = holder;
      m_uri = uri;
      m_servletPath = servletPath;
      m_pathInfo = pathInfo;
      m_queryString = queryString;
   }

   public void forward(ServletRequest request, ServletResponse response)
      throws ServletException, IOException
   {
      if (response.isCommitted())
         throw new LocalizedIllegalStateException(CLASS, "committed");
      response.resetBuffer();
      dispatch(request, response, true);
      response.flushBuffer();
   }

   public void include(ServletRequest request, ServletResponse response)
      throws ServletException, IOException
   {
      dispatch(request, response, false);
   }

   private void dispatch(ServletRequest request, ServletResponse response, boolean forward)
      throws ServletException, IOException
   {
      ServletRequest inner = request;
      while (inner instanceof ServletRequestWrapper)
         inner = ((ServletRequestWrapper)inner).getRequest();
      RequestContext context = ((ServletRequestImpl)inner).getRequestContext();
      Object[] saved = new Object[PATH_KEYS.length];
      for (int i = 0; i < PATH_KEYS.length; i++)
         saved[i] = context.getProperty(PATH_KEYS[i]);
      String[] attributes = { "javax.servlet.include.request_uri", "javax.servlet.include.context_path",
         "javax.servlet.include.servlet_path", "javax.servlet.include.path_info",
         "javax.servlet.include.query_string" };
      Object[] savedAttributes = new Object[attributes.length];
      Stack queries = (Stack)context.getProperty("$QUERY_STRINGS$");
      queries.push(m_queryString);
      BasicParameters parameters = (BasicParameters)saved[5];
      if (parameters != null)
      {
         // Parameters already read (with a POST body) are kept as the lower layer.
         parameters = new BasicParameters(parameters);
         if (m_queryString != null)
            parameters.processQueryString(m_queryString);
      }
      context.setProperty("$PARAMETERS$", parameters);
      if (m_uri != null && forward)
      {
         context.setProperty("$PATH$", m_uri);
         context.setProperty("$SERVLET_PATH$", m_servletPath);
         context.setProperty("$PATH_INFO$", m_pathInfo);
         context.setProperty("$QUERY_STRING$", m_queryString);
      }
      if (!forward)
      {
         context.setProperty("$FORWARD$", Boolean.FALSE);
         if (m_uri != null)
         {
            Object[] values = { m_uri, m_application.getContextPath().equals("/") ? "" : m_application.getContextPath(),
               m_servletPath, m_pathInfo, m_queryString };
            for (int i = 0; i < attributes.length; i++)
            {
               savedAttributes[i] = request.getAttribute(attributes[i]);
               request.setAttribute(attributes[i], values[i]);
            }
         }
      }
      context.setProperty("$SECURITY_ROLE_REFS$", m_holder.getDescriptor().getSecurityRoleReferences());
      try
      {
         m_application.invokeServlet(m_holder.getServlet(), request, response);
      }
      finally
      {
         queries.pop();
         for (int i = 0; i < PATH_KEYS.length; i++)
            context.setProperty(PATH_KEYS[i], saved[i]);
         if (!forward && m_uri != null)
         {
            for (int i = 0; i < attributes.length; i++)
               request.setAttribute(attributes[i], savedAttributes[i]);
         }
      }
   }

   private WebApplicationBean m_application;
   private ServletHolder m_holder;
   private String m_uri;
   private String m_servletPath;
   private String m_pathInfo;
   private String m_queryString;
}
