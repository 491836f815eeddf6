package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.util.ResourceManager;

/**
 * A page that cannot be translated or compiled. The message is read from the bundle of the class
 * that raises it; a Throwable among the arguments becomes the cause.
 */
public class TranslatorException extends Exception
{
   public static final String CLASS = TranslatorException.class.getName();

   public TranslatorException(String className, String key)
   {
      this(className, key, new Object[0]);
   }

   public TranslatorException(String className, String key, Object arg0)
   {
      this(className, key, new Object[] { arg0 });
   }

   public TranslatorException(String className, String key, Object arg0, Object arg1)
   {
      this(className, key, new Object[] { arg0, arg1 });
   }

   public TranslatorException(String className, String key, Object arg0, Object arg1, Object arg2)
   {
      this(className, key, new Object[] { arg0, arg1, arg2 });
   }

   public TranslatorException(String className, String key, Object arg0, Object arg1, Object arg2,
      Object arg3)
   {
      this(className, key, new Object[] { arg0, arg1, arg2, arg3 });
   }

   public TranslatorException(String className, String key, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4)
   {
      this(className, key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
   }

   /**
    * @param className the class whose bundle holds the message
    * @param key the key of the message
    * @param args the message arguments
    */
   public TranslatorException(String className, String key, Object[] args)
   {
      super(format(className, key, args));
      for (int i = 0; i < args.length; i++)
      {
         if (args[i] instanceof Throwable && getCause() == null)
            initCause((Throwable)args[i]);
      }
   }

   private static String format(String className, String key, Object[] args)
   {
      StringBuffer pattern = new StringBuffer(key);
      for (int i = 0; i < args.length; i++)
         pattern.append(" {").append(i).append('}');
      return ResourceManager.formatString(className, key, pattern.toString(), args);
   }
}
