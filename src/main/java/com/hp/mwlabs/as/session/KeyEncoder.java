package com.hp.mwlabs.as.session;

import java.io.UnsupportedEncodingException;

/**
 * Turns a raw key (one byte a character, see {@link
 * com.hp.mwlabs.as.session.store.KeyGenerator}) into a session id fit for a cookie or a URL:
 * two upper-case hexadecimal digits a byte.
 */
public class KeyEncoder
{
   public static final String CLASS = KeyEncoder.class.getName();

   /**
    * @param key a raw key
    * @return the key in hexadecimal
    * @throws UnsupportedEncodingException if a character of the key is not a byte
    */
   public static String encode(String key) throws UnsupportedEncodingException
   {
      StringBuffer encoded = new StringBuffer(key.length() * 2);
      for (int i = 0; i < key.length(); i++)
      {
         char c = key.charAt(i);
         if (c > 0xff)
            throw new UnsupportedEncodingException(key);
         encoded.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
         encoded.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
      }
      return encoded.toString();
   }

   private KeyEncoder()
   {
   }
}
