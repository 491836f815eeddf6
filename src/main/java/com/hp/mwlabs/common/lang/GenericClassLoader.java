package com.hp.mwlabs.common.lang;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader over archives and folders that are added to it after it is made.
 */
public class GenericClassLoader extends URLClassLoader
{
   public static final String CLASS = GenericClassLoader.class.getName();

   /**
    * @param parent the class loader asked first
    */
   public GenericClassLoader(ClassLoader parent)
   {
      super(new URL[0], parent);
   }

   /**
    * @param path the path of a jar or zip archive to load from
    */
   public void addArchive(String path) throws IOException
   {
      addArchive(new File(path));
   }

   /**
    * @param archive a jar or zip archive, or an unpacked one (a folder), to load from
    */
   public void addArchive(File archive) throws IOException
   {
      if (archive.isDirectory())
         addDirectory(archive);
      else if (!archive.isFile())
         throw new IOException(archive.getPath());
      else
         addURL(archive.toURI().toURL());
   }

   /**
    * @param directory a folder of classes and resources to load from
    */
   public void addDirectory(File directory) throws FileNotFoundException, MalformedURLException
   {
      if (!directory.isDirectory())
         throw new FileNotFoundException(directory.getPath());
      addURL(directory.toURI().toURL());
   }

   /**
    * @param directory the path of a folder of classes and resources to load from
    */
   public void addDirectory(String directory) throws FileNotFoundException, MalformedURLException
   {
      addDirectory(new File(directory));
   }
}
