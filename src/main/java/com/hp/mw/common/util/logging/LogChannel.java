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

   private Logger m_logger;
}
