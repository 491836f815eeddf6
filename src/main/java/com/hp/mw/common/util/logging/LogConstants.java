package com.hp.mw.common.util.logging;

/**
 * The log levels that {@link Logger#log(int, String)} and {@link LogChannel#log(int, String,
 * String)} take, from the least to the most severe.
 */
public interface LogConstants
{
   public static final int LOG_LEVEL_NONE = 0;
   public static final int LOG_LEVEL_FLOW = 1;
   public static final int LOG_LEVEL_DEBUG = 2;
   public static final int LOG_LEVEL_INFO = 3;
   public static final int LOG_LEVEL_WARNING = 4;
   public static final int LOG_LEVEL_ERROR = 5;
   public static final int LOG_LEVEL_CRITICAL = 6;
}
