package com.hp.mwlabs.j2ee.containers.appclient.jndi.java;

import javax.naming.Context;

/**
 * The JNDI URL context factory of the <code>java:</code> scheme in an application client's JVM.
 * JNDI finds it when <code>java.naming.factory.url.pkgs</code> holds
 * <code>com.hp.mwlabs.j2ee.containers.appclient.jndi</code>; it answers with the one
 * <code>java:</code> context of the client, set by the client's container.
 */
public class javaURLContextFactory
   extends com.hp.mwlabs.common.naming.spi.url.java.javaURLContextFactory
{
   public static final String CLASS = javaURLContextFactory.class.getName();

   /**
    * @param context the client's <code>java:</code> context
    */
   public static void setContext(Context context)
   {
      s_context = context;
   }

   protected Context getContext()
   {
      return s_context;
   }

   private static volatile Context s_context;
}
