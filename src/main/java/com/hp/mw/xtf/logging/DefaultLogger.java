package com.hp.mw.xtf.logging;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;

/**
 * Writes the messages at or above its level to the standard output.
 */
public class DefaultLogger implements Logger
{
   public static final String CLASS = DefaultLogger.class.getName();

   /**
    * @param level the least level written; null keeps INFO
    */
   public void setLevel(LogLevel level)
   {
      m_level = level == null ? LogConstants.LOG_LEVEL_INFO : level;
   }

   public void log(LogLevel level, String message)
   {
      if (m_level != LogConstants.LOG_LEVEL_NONE && level.intValue() >= m_level.intValue())
         System.out.println("[" + level + "] " + message);
   }

   private LogLevel m_level = LogConstants.LOG_LEVEL_INFO;
}
