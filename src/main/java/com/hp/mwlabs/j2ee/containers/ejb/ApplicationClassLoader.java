package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.lang.GenericClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class loader of one EJB application: it holds all the application's archives, and is the
 * parent of the {@link EjbClassLoader} of each of its beans. A class is looked for in the parent
 * (server and library classes) first, then in the application's archives, then in the bean
 * class loaders other than the one that asks.
 */
public class ApplicationClassLoader extends GenericClassLoader
{
   public static final String CLASS = ApplicationClassLoader.class.getName();

   /**
    * @param parent the class loader of the server's and the libraries' classes
    */
   public ApplicationClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * @param loader the class loader of a bean of this application
    */
   public synchronized void addEjbClassLoader(EjbClassLoader loader)
   {
      m_ejbClassLoaders.add(loader);
   }

   /**
    * @param className the class wanted
    * @param delegate the bean class loader that asks, which is not asked again
    * @return the class
    * @throws ClassNotFoundException if no loader of the application has it
    */
   public Class loadClass(String className, EjbClassLoader delegate) throws ClassNotFoundException
   {
      try
      {
         return loadClass(className, false);
      }
      catch (ClassNotFoundException e)
      {
         Object[] loaders;
         synchronized (this)
         {
            loaders = m_ejbClassLoaders.toArray();
         }
         for (int i = 0; i < loaders.length; i++)
         {
            if (loaders[i] != delegate)
            {
               try
               {
                  return ((EjbClassLoader)loaders[i]).loadClass(className, delegate);
               }
               catch (ClassNotFoundException notThere)
               {
               }
            }
         }
         throw e;
      }
   }

   /**
    * Closes the bean class loaders of the application, then this one.
    *
    * @throws IOException if an archive cannot be closed
    */
   public void close() throws IOException
   {
      Object[] loaders;
      synchronized (this)
      {
         loaders = m_ejbClassLoaders.toArray();
         m_ejbClassLoaders.clear();
      }
      for (int i = 0; i < loaders.length; i++)
         ((EjbClassLoader)loaders[i]).close();
      super.close();
   }

   private List m_ejbClassLoaders = new ArrayList();
}
