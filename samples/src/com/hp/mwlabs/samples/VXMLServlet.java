package com.hp.mwlabs.samples;

import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.PersistenceException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sample servlet for the VXML sample bean (ejb-ref <code>ejb/VXMLCustomers</code>):
 * <code>/vxml/&lt;action&gt;?&lt;parameters&gt;</code> calls the bean method of the action's
 * name with the parameters of {@link #ACTIONS} and answers its text; <code>query</code> passes
 * the <code>filter</code> parameter and all others as the filter's arguments. A
 * PersistenceException answers 400 with its message. The bean's interfaces are its
 * application's, so they are called by name.
 */
public class VXMLServlet extends HttpServlet
{
   public static final String CLASS = VXMLServlet.class.getName();

   /** each action with the request parameters it passes to the bean */
   private static final String[][] ACTIONS = { { "insert", "id", "name", "city" },
      { "find", "id" }, { "update", "id", "name", "city" }, { "delete", "id" },
      { "match", "name", "city" }, { "query", "filter" }, { "addOrder", "id", "no", "item" },
      { "updateOrder", "id", "no", "item" }, { "removeOrder", "id", "no" } };

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      String action = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
      Object[] args = null;
      for (int i = 0; i < ACTIONS.length && args == null; i++)
      {
         if (ACTIONS[i][0].equals(action))
         {
            args = new Object[ACTIONS[i].length - 1];
            for (int j = 0; j < args.length; j++)
               args[j] = request.getParameter(ACTIONS[i][j + 1]);
         }
      }
      if (args == null)
      {
         response.setStatus(HttpServletResponse.SC_NOT_FOUND);
         response.getWriter().println("unknown action: " + action);
         return;
      }
      if (action.equals("query"))
      {
         Hashtable arguments = new Hashtable();
         for (Enumeration e = request.getParameterNames(); e.hasMoreElements();)
         {
            String name = (String)e.nextElement();
            if (!name.equals("filter"))
               arguments.put(name, request.getParameter(name));
         }
         args = new Object[] { args[0], arguments };
      }
      try
      {
         Object home = new InitialContext().lookup("java:comp/env/ejb/VXMLCustomers");
         response.getWriter().print(call(call(home, "create", new Object[0]), action, args));
      }
      catch (PersistenceException e)
      {
         response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
         response.getWriter().println("error: " + e.getMessage());
      }
      catch (Exception e)
      {
         throw new ServletException(e);
      }
   }

   /**
    * Calls the method of the name and number of arguments of the object's interfaces.
    */
   private static Object call(Object target, String name, Object[] args) throws Exception
   {
      Class[] interfaces = target.getClass().getInterfaces();
      for (int i = 0; i < interfaces.length; i++)
      {
         Method[] methods = interfaces[i].getMethods();
         for (int j = 0; j < methods.length; j++)
         {
            if (methods[j].getName().equals(name)
               && methods[j].getParameterTypes().length == args.length)
            {
               try
               {
                  return methods[j].invoke(target, args);
               }
               catch (InvocationTargetException e)
               {
                  Throwable cause = e.getTargetException();
                  throw cause instanceof Exception ? (Exception)cause : e;
               }
            }
         }
      }
      throw new NoSuchMethodException(name);
   }
}
