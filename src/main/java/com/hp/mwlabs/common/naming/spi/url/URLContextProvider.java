package com.hp.mwlabs.common.naming.spi.url;

/**
 * An object that holds the naming contexts of a component for one or more URL schemes, such as
 * the <code>java:</code> context of a bean or a web application. A provider is made current on a
 * thread through the {@link URLContextManager} of the scheme.
 */
public interface URLContextProvider
{
   /**
    * @param manager the manager of the scheme asked for
    * @return the provider's context for the manager's scheme, or null if it has none
    */
   public URLContextAdapter getAdapter(URLContextManager manager);
}
