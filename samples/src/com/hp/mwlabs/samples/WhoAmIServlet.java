package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sample servlet: shows the signed-in user and its roles. The role names it asks for are those
 * of its <code>security-role-ref</code> elements and the parameter <code>role</code>.
 */
public class WhoAmIServlet extends HttpServlet
{
   public static final String CLASS = WhoAmIServlet.class.getName();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.println("authType=" + request.getAuthType());
      out.println("remoteUser=" + request.getRemoteUser());
      out.println("userPrincipal=" + (request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null));
      String[] roles = request.getParameterValues("role");
      for (int i = 0; roles != null && i < roles.length; i++)
         out.println("inRole." + roles[i] + "=" + request.isUserInRole(roles[i]));
   }
}
