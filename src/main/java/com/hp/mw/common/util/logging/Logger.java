package com.hp.mw.common.util.logging;

import com.hp.mw.common.util.ResourceManager;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Writes messages by key. The pattern of a key is read from the resource bundle named after the
 * class that calls the logger; where there is none, the key and the arguments are written as
 * they are.
 */
public class Logger
{
   public static final String CLASS = Logger.class.getName();

   /**
    * @param logger the java.util.logging logger that receives the messages
    */
   Logger(java.util.logging.Logger logger)
   {
      m_logger = logger;
   }

   public void debug(String key)
   {
      log(Level.FINE, key, new Object[0]);
   }

   public void debug(String key, Object arg)
   {
      log(Level.FINE, key, new Object[] { arg });
   }

   public void debug(String key, Object arg1, Object arg2)
   {
      log(Level.FINE, key, new Object[] { arg1, arg2 });
   }

   public void info(String key)
   {
      log(Level.INFO, key, new Object[0]);
   }

   public void info(String key, Object arg)
   {
      log(Level.INFO, key, new Object[] { arg });
   }

   public void info(String key, Object arg1, Object arg2)
   {
      log(Level.INFO, key, new Object[] { arg1, arg2 });
   }

   public void warn(String key)
   {
      log(Level.WARNING, key, new Object[0]);
   }

   public void warn(String key, Object arg)
   {
      log(Level.WARNING, key, new Object[] { arg });
   }

   public void warn(String key, Object arg1, Object arg2)
   {
      log(Level.WARNING, key, new Object[] { arg1, arg2 });
   }

   public void error(String key)
   {
      log(Level.SEVERE, key, new Object[0]);
   }

   public void error(String key, Object arg)
   {
      log(Level.SEVERE, key, new Object[] { arg });
   }

   public void error(String key, Object arg1, Object arg2)
   {
      log(Level.SEVERE, key, new Object[] { arg1, arg2 });
   }

   /**
    * Formats the message of a key with the bundle of the calling class and writes it.
    */
   private void log(Level level, String key, Object[] args)
   {
      if (!m_logger.isLoggable(level))
         return;
      String caller = getCallerClass();
      String pattern = ResourceManager.getString(caller, key, null);
      Throwable thrown = null;
      StringBuffer message = new StringBuffer(pattern == null ? key : "");
      for (int i = 0; i < args.length; i++)
      {
         if (args[i] instanceof Throwable)
            thrown = (Throwable)args[i];
         if (pattern == null)
            message.append(' ').append(args[i]);
      }
      if (pattern != null)
         message.append(MessageFormat.format(pattern, args));
      m_logger.logp(level, caller, null, message.toString(), thrown);
   }

   /**
    * @return the name of the first class on the stack outside this package
    */
   private static String getCallerClass()
   {
      StackTraceElement[] stack = new Throwable().getStackTrace();
      for (int i = 0; i < stack.length; i++)
      {
         if (!stack[i].getClassName().startsWith(PACKAGE))
            return stack[i].getClassName();
      }
      return CLASS;
   }

   private static final String PACKAGE = "com.hp.mw.common.util.logging.";

   private java.util.logging.Logger m_logger;
}
