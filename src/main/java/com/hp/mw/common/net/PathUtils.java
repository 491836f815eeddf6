package com.hp.mw.common.net;

import java.util.StringTokenizer;

/**
 * Static helpers for slash-separated paths.
 */
public class PathUtils
{
   public static final String CLASS = PathUtils.class.getName();

   /**
    * @param path a path such as {@code /a/b/c}
    * @return its non-empty elements, such as {@code a}, {@code b}, {@code c}
    */
   public static String[] getPathElements(String path)
   {
      StringTokenizer tokens = new StringTokenizer(path, "/");
      String[] elements = new String[tokens.countTokens()];
      for (int i = 0; i < elements.length; i++)
         elements[i] = tokens.nextToken();
      return elements;
   }
}
