package com.hp.mw.as.session;

import com.hp.mw.common.util.ResourceManager;

/**
 * Failure of the session manager. The message is read from the bundle of the raising class.
 */
public class SessionManagerException extends Exception
{
   public static final String CLASS = SessionManagerException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param key the key of the message, a pattern with one argument
    * @param arg the argument of the message
    */
   public SessionManagerException(String className, String key, Object arg)
   {
      super(ResourceManager.formatString(className, key, key, arg));
   }
}
