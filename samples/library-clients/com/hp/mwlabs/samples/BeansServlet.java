/*
 * Writes one plain-text line per step while it exercises the sample session beans found in
 * java:comp/env. It reads the servlet's own title entry, greets through the stateless Greeter and
 * asks that bean for entries of its environment, then makes Greeter fail on purpose. It drives a
 * Counter through two servlet-run transactions, one committed and one rolled back, and hands the
 * same Counter to the Teller. Any failure other than the expected one ends the request as
 * ServletException.
 */
package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

import samples.ejb.Counter;
import samples.ejb.CounterHome;
import samples.ejb.Greeter;
import samples.ejb.GreeterHome;
import samples.ejb.Teller;
import samples.ejb.TellerHome;

/**
 * Sample servlet that calls the sample session beans through the ejb-refs of its
 * <code>java:comp/env</code>: the stateless Greeter (with what its own environment holds), the
 * stateful Counter in a transaction of the servlet's that commits and one that rolls back, and
 * the bean-managed Teller. The bean interfaces come from the server-wide sample jar library.
 */
public class BeansServlet extends HttpServlet
{
   public static final String CLASS = BeansServlet.class.getName();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      try
      {
         InitialContext naming = new InitialContext();
         Context env = (Context)naming.lookup("java:comp/env");
         out.println("title=" + env.lookup("title"));
         Greeter greeter = ((GreeterHome)env.lookup("ejb/Greeter")).create();
         // String.valueOf turns a missing name parameter into the text "null" instead of passing
         // null to the bean.
         out.println("greet=" + greeter.greet(String.valueOf(request.getParameter("name"))));
         out.println("bean.maxCount=" + greeter.lookup("maxCount"));
         out.println("bean.queueConnectionFactory="
            + greeter.lookup("jms/QueueConnectionFactory").getClass().getName());
         out.println("bean.mbeanServer.defaultDomain="
            + ((MBeanServer)greeter.lookup("jmx/MBeanServer")).getDefaultDomain());
         try
         {
            // fail throws IllegalStateException in the bean, a system exception, so the remote
            // caller receives a RemoteException and the request goes on.
            greeter.fail("sample failure");
         }
         catch (RemoteException e)
         {
            out.println("systemException=" + e.getClass().getName());
         }

         // The counter starts at 10; the committed increment makes 11, and afterCompletion
         // restores that 11 after the rolled-back increment to 12, so both lines print 11.
         Counter counter = ((CounterHome)env.lookup("ejb/Counter")).create(10);
         UserTransaction tx = (UserTransaction)naming.lookup("java:comp/UserTransaction");
         tx.begin();
         counter.increment();
         tx.commit();
         out.println("counter.afterCommit=" + counter.getValue());
         tx.begin();
         counter.increment();
         tx.rollback();
         out.println("counter.afterRollback=" + counter.getValue());

         Teller teller = ((TellerHome)env.lookup("ejb/Teller")).create();
         out.println("teller.commit=" + teller.increment(counter, true));
         out.println("teller.rollback=" + teller.increment(counter, false));
         // Stateful instances stay on the server until removed, so the request removes the one it
         // created.
         counter.remove();
      }
      catch (Exception e)
      {
         throw new ServletException(e);
      }
   }
}
