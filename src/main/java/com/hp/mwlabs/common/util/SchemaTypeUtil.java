package com.hp.mwlabs.common.util;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.Logger;

import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

/**
 * Reads configuration values written as XML Schema types. A value that is empty or not of its
 * type is logged under the caller's key and gives the caller's default.
 */
public class SchemaTypeUtil
{
   public static final String CLASS = SchemaTypeUtil.class.getName();

   /**
    * @param value an {@code xsd:int}
    * @param defaultValue the value for an empty or bad one
    * @param logger where a bad value is logged
    * @param className the class whose bundle holds the key
    * @param key the key of the message logged for a bad value, with the value as argument
    * @return the number
    */
   public static int intValue(String value, int defaultValue, Logger logger, String className,
      String key)
   {
      try
      {
         return Integer.parseInt(value.trim());
      }
      catch (RuntimeException e)
      {
         return ((Integer)bad(new Integer(defaultValue), value, logger, className, key))
            .intValue();
      }
   }

   /**
    * @param value an {@code xsd:boolean}: true, false, 1 or 0
    * @param defaultValue the value for an empty or bad one
    * @param logger where a bad value is logged
    * @param className the class whose bundle holds the key
    * @param key the key of the message logged for a bad value, with the value as argument
    * @return the truth value
    */
   public static boolean booleanValue(String value, boolean defaultValue, Logger logger,
      String className, String key)
   {
      String v = value == null ? "" : value.trim();
      if (v.equals("true") || v.equals("1"))
         return true;
      if (v.equals("false") || v.equals("0"))
         return false;
      return ((Boolean)bad(Boolean.valueOf(defaultValue), value, logger, className, key))
         .booleanValue();
   }

   /**
    * @param value an {@code xsd:duration} such as {@code PT5M}, or a number of milliseconds
    * @param defaultValue the value for an empty or bad one
    * @param logger where a bad value is logged
    * @param className the class whose bundle holds the key
    * @param key the key of the message logged for a bad value, with the value as argument
    * @return the duration in milliseconds
    */
   public static long durationToMillis(String value, long defaultValue, Logger logger,
      String className, String key)
   {
      try
      {
         String v = value.trim();
         if (v.startsWith("P") || v.startsWith("-P"))
            return DatatypeFactory.newInstance().newDuration(v).getTimeInMillis(new Date(0));
         return Long.parseLong(v);
      }
      catch (Exception e)
      {
         return ((Long)bad(new Long(defaultValue), value, logger, className, key)).longValue();
      }
   }

   /**
    * Logs a bad value and hands back the default.
    */
   private static Object bad(Object defaultValue, String value, Logger logger, String className,
      String key)
   {
      logger.warn(ResourceManager.formatString(className, key, key + ": {0}", value));
      return defaultValue;
   }
}
