package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;

import javax.naming.Context;

/**
 * The server's {@link JndiContextManager}: sets the <code>java:</code> context of the current
 * thread through the URL context manager of the <code>java</code> scheme. Creating it adds the
 * package of the server's <code>java:</code> URL context factory to the system property
 * <code>java.naming.factory.url.pkgs</code>, so that <code>new InitialContext().lookup("java:...")</code>
 * reaches the context set on the thread.
 */
public class JavaContextManager implements JndiContextManager
{
   public static final String CLASS = JavaContextManager.class.getName();

   /**
    * The package prefix under which JNDI finds <code>java.javaURLContextFactory</code>.
    */
   public static final String URL_PACKAGE = "com.hp.mwlabs.common.naming.spi.url";

   public JavaContextManager()
   {
      synchronized (System.class)
      {
         String packages = System.getProperty(Context.URL_PKG_PREFIXES);
         if (packages == null || packages.length() == 0)
            System.setProperty(Context.URL_PKG_PREFIXES, URL_PACKAGE);
         else if ((":" + packages + ":").indexOf(":" + URL_PACKAGE + ":") < 0)
            System.setProperty(Context.URL_PKG_PREFIXES, URL_PACKAGE + ":" + packages);
      }
   }

   public void setContext(URLContextProvider provider)
   {
      m_manager.pushProvider(provider);
   }

   public void unsetContext(URLContextProvider provider)
   {
      m_manager.popProvider(provider);
   }

   private URLContextManager m_manager = URLContextManager.getManager("java");
}
