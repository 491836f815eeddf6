/*
 * Reports how the request named its session, then gets the session, creating one only when create
 * is present; without it, a client with no session gets session=null and nothing more. The visit
 * count is read from the session attribute visits, incremented and stored back. invalidate runs
 * last, so every line before it reads a live session.
 */
package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sample servlet: shows the request's session. Parameter <code>create=1</code> makes a session
 * if there is none, <code>maxIdle=n</code> sets its inactive interval in seconds,
 * <code>invalidate=1</code> ends it. Each request counts its visits in the session.
 */
public class SessionServlet extends HttpServlet
{
   public static final String CLASS = SessionServlet.class.getName();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.println("requestedSessionId=" + request.getRequestedSessionId());
      out.println("requestedSessionIdValid=" + request.isRequestedSessionIdValid());
      out.println("fromCookie=" + request.isRequestedSessionIdFromCookie());
      out.println("fromURL=" + request.isRequestedSessionIdFromURL());
      // getSession(false) returns null when there is no valid session, while getSession(true)
      // creates one.
      HttpSession session = request.getSession(request.getParameter("create") != null);
      if (session == null)
      {
         out.println("session=null");
         return;
      }
      if (request.getParameter("maxIdle") != null)
         session.setMaxInactiveInterval(Integer.parseInt(request.getParameter("maxIdle")));
      Integer visits = (Integer)session.getAttribute("visits");
      // On the first visit there is no attribute, so the count is 1; on the second request in the
      // same session it becomes 2.
      visits = new Integer(visits == null ? 1 : visits.intValue() + 1);
      session.setAttribute("visits", visits);
      out.println("session=" + session.getId());
      out.println("new=" + session.isNew());
      out.println("visits=" + visits);
      out.println("maxInactiveInterval=" + session.getMaxInactiveInterval());
      // encodeURL may add the session id to the URL when the session is not tracked by cookie.
      out.println("encodedURL=" + response.encodeURL(request.getRequestURI()));
      if (request.getParameter("invalidate") != null)
      {
         session.invalidate();
         out.println("invalidated=true");
      }
   }
}
