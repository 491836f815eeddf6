package com.hp.mwlabs.j2ee.containers.appclient.jndi.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI URL context factory of the <code>java:</code> scheme in an application client's JVM.
 * JNDI finds it when <code>java.naming.factory.url.pkgs</code> holds
 * <code>com.hp.mwlabs.j2ee.containers.appclient.jndi</code>; it answers with the one
 * <code>java:</code> context of the client, set by the client's container.
 */
public class javaURLContextFactory implements ObjectFactory
{
   public static final String CLASS = javaURLContextFactory.class.getName();

   /**
    * @param context the client's <code>java:</code> context
    */
   public static void setContext(Context context)
   {
      s_context = context;
   }

   /**
    * @param obj null for the scheme's context, a URL String, or an array of alternative URLs
    * @return the context, or the object the URL names; null without a context
    * @throws NamingException if the URL cannot be looked up
    */
   public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
      throws NamingException
   {
      Context context = s_context;
      if (context == null || obj == null)
         return context;
      if (obj instanceof String)
         return context.lookup((String)obj);
      if (obj instanceof String[])
      {
         String[] urls = (String[])obj;
         NamingException failure = null;
         for (int i = 0; i < urls.length; i++)
         {
            try
            {
               return context.lookup(urls[i]);
            }
            catch (NamingException e)
            {
               failure = e;
            }
         }
         if (failure != null)
            throw failure;
      }
      return null;
   }

   private static volatile Context s_context;
}
