package com.hp.mw.common.util.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the log channels by name, one channel a name.
 */
public class LogChannelFactory
{
   public static final String CLASS = LogChannelFactory.class.getName();

   /**
    * The name of the channel that {@link #getChannel()} returns.
    */
   public static final String DEFAULT_CHANNEL = "default";

   /**
    * @return the default channel
    */
   public static LogChannel getChannel()
   {
      return getChannel(DEFAULT_CHANNEL);
   }

   /**
    * @param name the name of the channel
    * @return the channel of that name
    */
   public static synchronized LogChannel getChannel(String name)
   {
      LogChannel channel = (LogChannel)m_channels.get(name);
      if (channel == null)
      {
         channel = new LogChannel(name);
         m_channels.put(name, channel);
      }
      return channel;
   }

   private static Map m_channels = new HashMap();
}
