package com.hp.mwlabs.as.services.library;

import com.hp.mw.common.util.ResourceManager;

/**
 * Thrown when the location of a library is not a URL that a library can be read from.
 */
public class LocationNotSupportedException extends Exception
{
   public static final String CLASS = LocationNotSupportedException.class.getName();

   /**
    * @param bundleClass the class whose bundle holds the message
    * @param msgId the number of the message
    * @param url the argument of the message, the location
    */
   public LocationNotSupportedException(String bundleClass, int msgId, Object url)
   {
      super(ResourceManager.formatString(bundleClass, String.valueOf(msgId), "{0}", url));
   }
}
