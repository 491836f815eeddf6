package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Marks the response of a running page in a wrapper chain.
 */
public class JspResponseWrapper extends HttpServletResponseWrapper
{
   public static final String CLASS = JspResponseWrapper.class.getName();

   public JspResponseWrapper(HttpServletResponse response)
   {
      super(response);
   }
}
