package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * Names the JSP servlet shares with the servlet container.
 */
public class ServletContainerAdapter
{
   public static final String CLASS = ServletContainerAdapter.class.getName();

   /**
    * Request attribute naming the page of a <code>jsp-file</code> servlet.
    */
   public static final String JSP_FILE = "com.hp.servlet.jsp_file";
}
