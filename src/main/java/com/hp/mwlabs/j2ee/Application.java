package com.hp.mwlabs.j2ee;

/**
 * A deployed J2EE application: its name and the class loader of its archives.
 */
public class Application
{
   public static final String CLASS = Application.class.getName();

   /**
    * @param name the name of the application, or null
    * @param classLoader the class loader of its archives, or null
    */
   public Application(String name, ClassLoader classLoader)
   {
      m_name = name;
      m_classLoader = classLoader;
   }

   /**
    * @return the name of the application
    */
   public String getApplicationName()
   {
      return m_name;
   }

   /**
    * @return the class loader of the application's archives
    */
   public ClassLoader getClassLoader()
   {
      return m_classLoader;
   }

   private String m_name;
   private ClassLoader m_classLoader;
}
