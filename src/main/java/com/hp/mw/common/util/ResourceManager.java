package com.hp.mw.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads messages from the resource bundle named after a class. A missing bundle or key gives the
 * default that the caller passes.
 */
public class ResourceManager
{
   public static final String CLASS = ResourceManager.class.getName();

   /**
    * Returns the message under a key of a bundle.
    *
    * @param bundleName the bundle, named after the class that owns it
    * @param key the key of the message
    * @param defaultValue what to return when the bundle or the key is missing
    * @return the message, or the default
    */
   public static String getString(String bundleName, String key, String defaultValue)
   {
      try
      {
         return ResourceBundle.getBundle(bundleName).getString(key);
      }
      catch (MissingResourceException e)
      {
         return defaultValue;
      }
   }

   /**
    * Returns the message under a key of a bundle, or the key itself when there is none.
    *
    * @param bundleName the bundle, named after the class that owns it
    * @param key the key of the message
    * @return the message, or the key
    */
   public static String getString(String bundleName, String key)
   {
      return getString(bundleName, key, key);
   }

   /**
    * Formats the pattern under a key of a bundle with one argument; the key is the default
    * pattern.
    *
    * @param bundleName the bundle, named after the class that owns it
    * @param key the key of the pattern
    * @param arg the argument
    * @return the formatted message
    */
   public static String formatString(String bundleName, String key, Object arg)
   {
      return formatString(bundleName, key, key, arg);
   }

   /**
    * Formats the pattern under a key of a bundle with two arguments.
    *
    * @param bundleName the bundle, named after the class that owns it
    * @param key the key of the pattern
    * @param defaultPattern the pattern to use when the bundle or the key is missing
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @return the formatted message
    */
   public static String formatString(String bundleName, String key, String defaultPattern,
      Object arg1, Object arg2)
   {
      return formatString(bundleName, key, defaultPattern, new Object[] { arg1, arg2 });
   }

   /**
    * Formats the pattern under a key of a bundle with one argument.
    *
    * @param bundleName the bundle, named after the class that owns it
    * @param key the key of the pattern
    * @param defaultPattern the pattern to use when the bundle or the key is missing
    * @param arg the argument
    * @return the formatted message
    */
   public static String formatString(String bundleName, String key, String defaultPattern,
      Object arg)
   {
      return formatString(bundleName, key, defaultPattern, new Object[] { arg });
   }

   /**
    * Formats the pattern under a key of a bundle.
    *
    * @param bundleName the bundle, named after the class that owns it
    * @param key the key of the pattern
    * @param defaultPattern the pattern to use when the bundle or the key is missing
    * @param args the arguments
    * @return the formatted message
    */
   public static String formatString(String bundleName, String key, String defaultPattern,
      Object[] args)
   {
      return MessageFormat.format(getString(bundleName, key, defaultPattern), args);
   }
}
