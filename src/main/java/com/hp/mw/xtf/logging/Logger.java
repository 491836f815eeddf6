package com.hp.mw.xtf.logging;

import com.hp.mw.common.util.logging.LogLevel;

/**
 * Takes the messages of the transformation engine and its transformlets.
 */
public interface Logger
{
   /**
    * @param level one of the LogConstants levels
    * @param message the message, already formatted
    */
   public void log(LogLevel level, String message);
}
