/*
 * Hands generated pages their page contexts. A page's _jspService gets the factory from
 * getDefault, asks it for a PageContextImpl set up with the page's error page, session, buffer and
 * flush settings, and gives it back in its finally block. Giving it back only calls release on it.
 * Engine info reports JSP 1.2.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JSP 1.2 factory of this engine: page contexts for generated pages.
 */
public class JspFactoryImpl extends JspFactory
{
   public static final String CLASS = JspFactoryImpl.class.getName();

   /**
    * @return the default factory, this engine's unless another one was installed first
    */
   public static synchronized JspFactory getDefault()
   {
      // Synchronized so that two first callers of this method cannot both create a factory; a
      // factory installed earlier is kept as it is.
      if (getDefaultFactory() == null)
         setDefaultFactory(new JspFactoryImpl());
      return getDefaultFactory();
   }

   public PageContext getPageContext(Servlet servlet, ServletRequest request,
      ServletResponse response, String errorPageURL, boolean needsSession, int buffer,
      boolean autoFlush)
   {
      // Each call builds a new context; none are pooled or reused.
      PageContextImpl context = new PageContextImpl();
      context.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoFlush);
      return context;
   }

   public void releasePageContext(PageContext context)
   {
      context.release();
   }

   public JspEngineInfo getEngineInfo()
   {
      return new JspEngineInfo()
      {
         public String getSpecificationVersion()
         {
            return "1.2";
         }
      };
   }
}
