package com.hp.mw.as.session;

/**
 * Failure of a session store, e.g. a failing statement of a database; the cause tells why.
 */
public class SessionStoreException extends Exception
{
   public static final String CLASS = SessionStoreException.class.getName();

   /**
    * @param cause the failure of the store's means
    */
   public SessionStoreException(Throwable cause)
   {
      super(cause);
   }
}
