package com.hp.mwlabs.as.services.classloader;

import com.hp.mw.common.util.ResourceManager;

/**
 * Thrown when a requested optional package is not compatible with the one already defined.
 */
public class MismatchedPackagesException extends Exception
{
   public static final String CLASS = MismatchedPackagesException.class.getName();

   /**
    * @param bundleClass the class whose bundle holds the message
    * @param msgId the number of the message
    * @param packageName the name of the package
    * @param existingSpecVersion the specification version of the defined package
    * @param requestedSpecVersion the specification version requested
    */
   public MismatchedPackagesException(String bundleClass, int msgId, String packageName,
      String existingSpecVersion, String requestedSpecVersion)
   {
      super(ResourceManager.formatString(bundleClass, String.valueOf(msgId), "{0} {1} {2}",
         new Object[] { packageName, existingSpecVersion, requestedSpecVersion }));
   }
}
