package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import samples.ejb.Greeter;
import samples.libs.FromFolder;
import samples.libs.FromJar;
import samples.libs.FromZip;

/**
 * Sample servlet that uses a class of each server-wide library (a folder, a jar and a zip), and
 * shows the optional-package version that the jar's manifest gives the sample bean interfaces.
 */
public class LibraryServlet extends HttpServlet
{
   public static final String CLASS = LibraryServlet.class.getName();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.println("folder=" + new FromFolder());
      out.println("jar=" + new FromJar());
      out.println("zip=" + new FromZip());
      out.println("package=" + Greeter.class.getPackage().getName() + " "
         + Greeter.class.getPackage().getSpecificationVersion());
   }
}
