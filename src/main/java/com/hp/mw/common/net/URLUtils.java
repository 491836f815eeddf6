package com.hp.mw.common.net;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Static helpers for URLs.
 */
public class URLUtils
{
   public static final String CLASS = URLUtils.class.getName();

   /**
    * @param path a file system path
    * @return the {@code file:} URL of the path
    */
   public static String getFileURL(String path) throws MalformedURLException
   {
      return new File(path).toURI().toURL().toString();
   }
}
