package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sample servlet for servlet reloading: shows its version text and which copy of its class
 * (class loader and load time) answers.
 */
public class VersionServlet extends HttpServlet
{
   public static final String CLASS = VersionServlet.class.getName();

   private static final long LOADED = System.currentTimeMillis();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.println("version=1");
      out.println("classLoader=" + getClass().getClassLoader());
      out.println("loaded=" + LOADED);
   }
}
