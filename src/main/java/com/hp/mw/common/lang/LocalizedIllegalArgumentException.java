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

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    * @param arg the argument of the message
    */
   public LocalizedIllegalArgumentException(String className, String msgKey, Object arg)
   {
      super(ResourceManager.formatString(className, msgKey, msgKey + " {0}", arg));
   }

   public LocalizedIllegalArgumentException(String className, String msgKey, Object arg1, Object arg2)
   {
      super(ResourceManager.formatString(className, msgKey, msgKey + " {0} {1}", arg1, arg2));
   }

   public LocalizedIllegalArgumentException(String className, String msgKey, Object arg1, Object arg2,
      Object arg3)
   {
      super(ResourceManager.formatString(className, msgKey, msgKey + " {0} {1} {2}",
         new Object[] { arg1, arg2, arg3 }));
   }
}
