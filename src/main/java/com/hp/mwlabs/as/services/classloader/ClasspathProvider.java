package com.hp.mwlabs.as.services.classloader;

/**
 * Gives the class path that tools, such as a compiler, are to be run with.
 */
public interface ClasspathProvider
{
   /**
    * @return the local paths, each followed by the path separator
    */
   public String getClasspath();
}
