package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

/**
 * An IllegalArgumentException whose message is read from the resource bundle of the class that
 * raises it.
 */
public class LocalizedIllegalArgumentException extends IllegalArgumentException
{
   public static final String CLASS = LocalizedIllegalArgumentException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    */
   public LocalizedIllegalArgumentException(String className, String msgKey)
   {
      super(ResourceManager.getString(className, msgKey));
   }
}
