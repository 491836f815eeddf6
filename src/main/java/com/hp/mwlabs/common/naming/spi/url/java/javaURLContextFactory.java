package com.hp.mwlabs.common.naming.spi.url.java;

import com.hp.mwlabs.common.naming.spi.url.URLContextManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI URL context factory of the <code>java:</code> scheme inside the server. JNDI finds it
 * when <code>java.naming.factory.url.pkgs</code> holds
 * <code>com.hp.mwlabs.common.naming.spi.url</code>; it answers with the <code>java:</code>
 * context that is current on the calling thread (see {@link URLContextManager}).
 */
public class javaURLContextFactory implements ObjectFactory
{
   public static final String CLASS = javaURLContextFactory.class.getName();

   /**
    * @param obj null for the scheme's context, a URL String, or an array of alternative URLs
    * @return the context, or the object the URL names; null without a context
    * @throws NamingException if the URL cannot be looked up
    */
   public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
      throws NamingException
   {
      Context context = getContext();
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

   /**
    * @return the <code>java:</code> context that names are looked up in
    */
   protected Context getContext()
   {
      return URLContextManager.getManager("java").getURLContext();
   }
}
