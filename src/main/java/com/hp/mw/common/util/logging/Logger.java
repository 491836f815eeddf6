package com.hp.mw.common.util.logging;

import com.hp.mw.common.util.ResourceManager;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Writes messages by key. The pattern of a key is read from the resource bundle named after the
 * class that calls the logger, or of its outer class; where there is none, the key and the
 * arguments are written as they are.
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

   public void critical(String key)
   {
      log(Level.SEVERE, key, new Object[0]);
   }

   public void critical(String key, Object arg)
   {
      log(Level.SEVERE, key, new Object[] { arg });
   }

   /**
    * Traces the entry into a method.
    *
    * @param className the class of the method
    * @param method the name of the method
    */
   public void enter(String className, String method)
   {
      m_logger.entering(className, method);
   }

   public void log(LogLevel level, String key)
   {
      log(toLevel(level), key, new Object[0]);
   }

   public void log(LogLevel level, String key, Object arg)
   {
      log(toLevel(level), key, new Object[] { arg });
   }

   public void log(LogLevel level, String key, Object arg1, Object arg2)
   {
      log(toLevel(level), key, new Object[] { arg1, arg2 });
   }

   /**
    * @param level one of the {@link LogConstants} levels
    * @return the java.util.logging level, or null for {@link LogConstants#LOG_LEVEL_NONE}
    */
   static Level toLevel(LogLevel level)
   {
      return LEVELS[Math.max(0, Math.min(level.intValue(), LEVELS.length - 1))];
   }

   /**
    * Formats the message of a key with the bundle of the calling class and writes it.
    */
   private void log(Level level, String key, Object[] args)
   {
      log(level, null, key, args);
   }

   /**
    * Formats the message of a key with a bundle and writes it.
    *
    * @param bundle the bundle of the key, or null for the one of the calling class
    */
   void log(Level level, String bundle, String key, Object[] args)
   {
      if (level == null || !m_logger.isLoggable(level))
         return;
      String caller = bundle == null ? getCallerClass() : bundle;
      String pattern = ResourceManager.getString(caller, key, null);
      // an inner class without a bundle of its own uses the one of its outer class
      if (pattern == null && caller.indexOf('$') > 0)
         pattern = ResourceManager.getString(caller.substring(0, caller.indexOf('$')), key, null);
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

   private static final Level[] LEVELS = { null, Level.FINER, Level.FINE, Level.INFO,
      Level.WARNING, Level.SEVERE, Level.SEVERE };

   private static final String PACKAGE = "com.hp.mw.common.util.logging.";

   private java.util.logging.Logger m_logger;
}
