/*
 * Gives generated page servlets the HttpJspPage life cycle. The container's init, destroy and
 * service calls are final here and forward to jspInit, jspDestroy and _jspService. A page may
 * override the first two and must supply the third.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * The base class of the servlets generated for pages.
 */
public abstract class JspPageBase extends HttpServlet implements HttpJspPage
{
   public static final String CLASS = JspPageBase.class.getName();

   public final void init(ServletConfig config) throws ServletException
   {
      super.init(config);
      jspInit();
   }

   public void jspInit()
   {
   }

   public final void destroy()
   {
      jspDestroy();
   }

   public void jspDestroy()
   {
   }

   public final void service(ServletRequest request, ServletResponse response)
      throws ServletException, IOException
   {
      // The casts assume an HTTP request and response; any other type fails here with a
      // ClassCastException.
      _jspService((HttpServletRequest)request, (HttpServletResponse)response);
   }

   public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException;
}
