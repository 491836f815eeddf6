package com.hp.mw.common.util.logging;

/**
 * A named log channel. Its messages go to the java.util.logging logger of the same name.
 */
public class LogChannel
{
   public static final String CLASS = LogChannel.class.getName();

   /**
    * @param name the name of the channel
    */
   LogChannel(String name)
   {
      m_logger = new Logger(java.util.logging.Logger.getLogger(name));
   }

   /**
    * @return the logger that writes to this channel
    */
   public Logger getLogger()
   {
      return m_logger;
   }

   /**
    * Writes the message of a key from the bundle of a class.
    *
    * @param level one of the {@link LogConstants} levels
    * @param className the class whose bundle holds the key
    * @param key the key of the message
    */
   public void log(LogLevel level, String className, String key)
   {
      log(level, className, key, new Object[0]);
   }

   public void log(LogLevel level, String className, String key, Object arg)
   {
      log(level, className, key, new Object[] { arg });
   }

   public void log(LogLevel level, String className, String key, Object arg1, Object arg2)
   {
      log(level, className, key, new Object[] { arg1, arg2 });
   }

   public void log(LogLevel level, String className, String key, Object arg1, Object arg2,
      Object arg3)
   {
      log(level, className, key, new Object[] { arg1, arg2, arg3 });
   }

   public void log(LogLevel level, String className, String key, Object arg1, Object arg2,
      Object arg3, Object arg4)
   {
      log(level, className, key, new Object[] { arg1, arg2, arg3, arg4 });
   }

   /**
    * Writes an error message of a key from the bundle of a class.
    *
    * @param className the class whose bundle holds the key
    * @param key the key of the message
    */
   public void error(String className, String key)
   {
      log(LogConstants.LOG_LEVEL_ERROR, className, key);
   }

   private void log(LogLevel level, String className, String key, Object[] args)
   {
      m_logger.log(Logger.toLevel(level), className, key, args);
   }

   private Logger m_logger;
}
