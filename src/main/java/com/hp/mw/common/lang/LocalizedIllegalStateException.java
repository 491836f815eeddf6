package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

/**
 * An IllegalStateException whose message is read from the resource bundle of the class that
 * raises it.
 */
public class LocalizedIllegalStateException extends IllegalStateException
{
   public static final String CLASS = LocalizedIllegalStateException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    */
   public LocalizedIllegalStateException(String className, String msgKey)
   {
      super(ResourceManager.getString(className, msgKey));
   }

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message, a pattern with one argument
    * @param arg the argument of the message
    */
   public LocalizedIllegalStateException(String className, String msgKey, Object arg)
   {
      super(ResourceManager.formatString(className, msgKey, arg));
   }
}
