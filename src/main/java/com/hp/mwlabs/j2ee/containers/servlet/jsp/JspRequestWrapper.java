package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Marks the request of a running page in a wrapper chain.
 */
public class JspRequestWrapper extends HttpServletRequestWrapper
{
   public static final String CLASS = JspRequestWrapper.class.getName();

   public JspRequestWrapper(HttpServletRequest request)
   {
      super(request);
   }
}
