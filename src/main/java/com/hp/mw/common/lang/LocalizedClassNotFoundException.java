package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

/**
 * A ClassNotFoundException whose message is read by number from a resource bundle.
 */
public class LocalizedClassNotFoundException extends ClassNotFoundException
{
   public static final String CLASS = LocalizedClassNotFoundException.class.getName();

   /**
    * @param bundleClass the class whose bundle holds the message
    * @param msgId the number of the message: 2 for a class not found, 5 for a read error
    * @param arg the argument of the message, the name of the class
    */
   public LocalizedClassNotFoundException(String bundleClass, int msgId, Object arg)
   {
      super(ResourceManager.formatString(bundleClass, String.valueOf(msgId), "{0}", arg));
   }
}
