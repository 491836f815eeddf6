package com.hp.mw.common.io;

import com.hp.mw.common.util.ResourceManager;

import java.io.IOException;

/**
 * An IOException whose message is read from the resource bundle of the class that raises it.
 */
public class LocalizedIOException extends IOException
{
   public static final String CLASS = LocalizedIOException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message, a pattern with one argument
    * @param arg the argument of the message
    */
   public LocalizedIOException(String className, String msgKey, Object arg)
   {
      super(ResourceManager.formatString(className, msgKey, arg));
   }
}
