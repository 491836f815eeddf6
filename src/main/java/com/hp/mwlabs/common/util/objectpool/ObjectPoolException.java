package com.hp.mwlabs.common.util.objectpool;

import com.hp.mw.common.util.ResourceManager;

/**
 * Failure of an object pool or of the manager that makes its objects. The message is read from
 * the resource bundle of the class that raises it.
 */
public class ObjectPoolException extends Exception
{
   public static final String CLASS = ObjectPoolException.class.getName();

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    */
   public ObjectPoolException(String className, String msgKey)
   {
      super(ResourceManager.getString(className, msgKey));
   }

   /**
    * @param className the class whose bundle holds the message
    * @param msgKey the key of the message
    * @param cause what caused the failure, the message's argument {0}
    */
   public ObjectPoolException(String className, String msgKey, Throwable cause)
   {
      super(ResourceManager.formatString(className, msgKey, cause), cause);
   }

   /**
    * @return the cause of the failure, or this exception when it has none
    */
   public Throwable getRootCause()
   {
      return getCause() == null ? this : getCause();
   }
}
