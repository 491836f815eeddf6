package com.hp.mwlabs.as.services.classloader;

/**
 * A class loader of a kind (e.g. a web application's), that tells which other class loaders may
 * reach its classes.
 */
public interface TypedClassLoader
{
   /**
    * @return the kind of the class loader; 1 for a web application's
    */
   public int getType();

   /**
    * @param loader another class loader
    * @return true if that loader may reach this loader's classes
    */
   public boolean isAccessAllowed(ClassLoader loader);
}
