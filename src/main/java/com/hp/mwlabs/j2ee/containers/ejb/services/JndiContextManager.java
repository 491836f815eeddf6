package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;

/**
 * Sets the <code>java:</code> context of the current thread: a container calls
 * {@link #setContext} with the component's provider before it calls into the component, and
 * {@link #unsetContext} with the same provider afterwards. Contexts nest per thread.
 */
public interface JndiContextManager
{
   /**
    * @param provider the provider whose <code>java:</code> context becomes current
    */
   public void setContext(URLContextProvider provider);

   /**
    * @param provider the provider set last by {@link #setContext}
    */
   public void unsetContext(URLContextProvider provider);
}
