package com.hp.mwlabs.as.services.classloader;

/**
 * The server-wide class loader over the libraries named in the server configuration: the parent
 * of each application's class loader. Its class path is the one tools are given.
 */
public interface ClassLoaderService extends ClasspathProvider
{
   /**
    * @return the class loader over the configured libraries
    */
   public ClassLoader getClassLoader();
}
