package com.hp.mw.common.util;

import java.util.Base64;

/**
 * BASE64 text (RFC 2045 alphabet) to bytes and back.
 */
public class BASE64
{
   public static final String CLASS = BASE64.class.getName();

   /**
    * @param bytes the bytes to encode
    * @return their BASE64 text, padded, on one line
    */
   public static String encode(byte[] bytes)
   {
      return Base64.getEncoder().encodeToString(bytes);
   }

   /**
    * @param text BASE64 text; padding may be left out
    * @param strict if false, characters outside the BASE64 alphabet (spaces, quotes, line
    *        breaks) are skipped; if true, they make the text invalid
    * @return the decoded bytes, or null if the text is not BASE64
    */
   public static byte[] decode(String text, boolean strict)
   {
      if (text == null)
         return null;
      StringBuffer clean = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
            || c == '+' || c == '/' || (c == '=' && strict))
            clean.append(c);
         else if (strict)
            return null;
      }
      try
      {
         return Base64.getDecoder().decode(clean.toString());
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
   }
}
