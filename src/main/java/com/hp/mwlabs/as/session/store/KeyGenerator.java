package com.hp.mwlabs.as.session.store;

/**
 * Makes new session keys. A key is raw: each character holds one byte (0 to 255); {@link
 * com.hp.mwlabs.as.session.KeyEncoder} makes it fit for a cookie.
 */
public interface KeyGenerator
{
   /**
    * @return a new key, not made before
    */
   public String generateKey();
}
