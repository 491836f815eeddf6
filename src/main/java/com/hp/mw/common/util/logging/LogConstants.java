package com.hp.mw.common.util.logging;

/**
 * The log levels that {@link Logger#log(LogLevel, String)} and {@link LogChannel#log(LogLevel,
 * String, String)} take, from the least to the most severe.
 */
public interface LogConstants
{
   public static final LogLevel LOG_LEVEL_NONE = new LogLevel("NONE", 0);
   public static final LogLevel LOG_LEVEL_FLOW = new LogLevel("FLOW", 1);
   public static final LogLevel LOG_LEVEL_DEBUG = new LogLevel("DEBUG", 2);
   public static final LogLevel LOG_LEVEL_INFO = new LogLevel("INFO", 3);
   public static final LogLevel LOG_LEVEL_WARNING = new LogLevel("WARNING", 4);
   public static final LogLevel LOG_LEVEL_ERROR = new LogLevel("ERROR", 5);
   public static final LogLevel LOG_LEVEL_CRITICAL = new LogLevel("CRITICAL", 6);
}
