/*
 * Writes one plain-text line per step while it exercises the sample entity beans found in
 * java:comp/env. For the account it first removes any row left by an earlier request, then
 * creates, deposits, finds by key and by owner, rolls back a deposit, tries a loopback call and
 * removes the account again. The product is kept between requests: it is found or created, raised
 * by one, set to 0 in a transaction that is rolled back, and removed only when remove=1. One
 * UserTransaction from java:comp serves both beans' rollbacks.
 */
package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

import samples.entity.Account;
import samples.entity.AccountHome;
import samples.entity.Product;
import samples.entity.ProductHome;

/**
 * Sample servlet that uses the sample entity beans through the ejb-refs of its
 * <code>java:comp/env</code>: it creates, finds, changes and removes an Account (bean-managed),
 * shows a change rolled back and a refused loopback call, then finds the Product (container-
 * managed) of the <code>product</code> parameter again or creates it, and changes its price
 * (<code>remove=1</code> removes it). The bean interfaces come from the server-wide sample jar
 * library.
 */
public class EntitiesServlet extends HttpServlet
{
   public static final String CLASS = EntitiesServlet.class.getName();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      // Without parameters the account id is "demo" and the product code "P-1".
      String id = parameter(request, "account", "demo");
      String code = parameter(request, "product", "P-1");
      try
      {
         InitialContext naming = new InitialContext();
         Context env = (Context)naming.lookup("java:comp/env");
         UserTransaction tx = (UserTransaction)naming.lookup("java:comp/UserTransaction");

         AccountHome accounts = (AccountHome)env.lookup("ejb/Account");
         try
         {
            // Clears a leftover account of the same id, so the create below does not fail with
            // DuplicateKeyException; a missing one is fine.
            accounts.findByPrimaryKey(id).remove();
         }
         catch (ObjectNotFoundException e)
         {
         }
         // With balance 100 and the deposit of 50 below, the found account reports 150.
         Account account = accounts.create(id, "Alice", 100);
         out.println("account.created=" + account.getPrimaryKey() + " balance="
            + account.getBalance());
         account.deposit(50);
         out.println("account.found=" + accounts.findByPrimaryKey(id).getBalance());
         // Counts every account owned by "Alice", so other requests' accounts with other ids add
         // to the size.
         out.println("account.byOwner=" + accounts.findByOwner("Alice").size());
         tx.begin();
         account.deposit(1000);
         // Read inside the transaction, so with the default account this is 1150 before the
         // rollback.
         int inTransaction = account.getBalance();
         tx.rollback();
         out.println("account.rolledBack=" + inTransaction + " -> " + account.getBalance());
         try
         {
            // The loopback is expected to fail, and only a RemoteException is reported as refused.
            account.depositThroughSelf(1);
         }
         catch (RemoteException e)
         {
            out.println("account.loopback=refused");
         }
         account.remove();
         try
         {
            // A removed account makes the finder throw ObjectNotFoundException; if it is still
            // found, no line is printed.
            accounts.findByPrimaryKey(id);
         }
         catch (ObjectNotFoundException e)
         {
            out.println("account.removed=" + id);
         }

         ProductHome products = (ProductHome)env.lookup("ejb/Product");
         Product product;
         try
         {
            product = products.findByPrimaryKey(code);
            out.println("product.foundAgain=" + code + " price=" + product.getPrice());
         }
         catch (ObjectNotFoundException e)
         {
            // A new product starts at price 10, so after the raise below a first request shows 11
            // and each later one adds one.
            product = products.create(code, "Sample product", 10);
            out.println("product.created=" + code + " price=" + product.getPrice());
         }
         product.setPrice(product.getPrice() + 1);
         tx.begin();
         // The 0 is set inside a transaction that is rolled back, so the price printed next is the
         // one from the raise above.
         product.setPrice(0);
         tx.rollback();
         out.println("product.price=" + product.getPrice());
         if ("1".equals(request.getParameter("remove")))
         {
            product.remove();
            out.println("product.removed=" + code);
         }
      }
      catch (Exception e)
      {
         throw new ServletException(e);
      }
   }

   /**
    * Falls back only when the parameter is absent; an empty value is returned as it is.
    */
   private static String parameter(HttpServletRequest request, String name, String defaultValue)
   {
      String value = request.getParameter(name);
      return value == null ? defaultValue : value;
   }
}
