package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads page classes: a freshly compiled page from its bytes, other page classes (already
 * compiled pages, inner classes) from the work directory. Everything else comes from the parent,
 * the web application's class loader.
 */
public class JspClassLoader extends ClassLoader
{
   public static final String CLASS = JspClassLoader.class.getName();

   /**
    * @param parent the web application's class loader
    */
   public JspClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * @param directory the work directory the pages are compiled into
    */
   public void setWorkDir(File directory)
   {
      m_directory = directory;
   }

   /**
    * @param fullClassName the page class's name
    * @param classBytes its class file
    * @return the class
    */
   public synchronized Class loadJspPageClass(String fullClassName, byte[] classBytes)
   {
      Class loaded = findLoadedClass(fullClassName);
      if (loaded != null)
         return loaded;
      return defineClass(fullClassName, classBytes, 0, classBytes.length);
   }

   protected Class findClass(String name) throws ClassNotFoundException
   {
      if (m_directory != null)
      {
         File file = new File(m_directory, name.replace('.', File.separatorChar) + ".class");
         if (file.isFile())
         {
            try
            {
               byte[] bytes = Files.readAllBytes(file.toPath());
               return defineClass(name, bytes, 0, bytes.length);
            }
            catch (IOException e)
            {
               throw new ClassNotFoundException(name, e);
            }
         }
      }
      throw new ClassNotFoundException(name);
   }

   private File m_directory;
}
