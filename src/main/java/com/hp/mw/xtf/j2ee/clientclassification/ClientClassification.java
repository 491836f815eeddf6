package com.hp.mw.xtf.j2ee.clientclassification;

import com.hp.mw.xtf.util.file.TextResourceFile;

/**
 * Names the device of a client from a header. A user agent file and an Accept file hold lines
 * <code>pattern = device</code> (blank lines and lines starting with # aside): the device of the
 * first pattern that the header contains is the client's.
 */
public class ClientClassification
{
   public static final String CLASS = ClientClassification.class.getName();

   /**
    * @param userAgentHeader the User-Agent header, or null
    * @param userAgentFileURL the user agent file, or null
    * @return the device name, or null if no pattern matches
    */
   public String getDeviceNameForUserAgent(String userAgentHeader, String userAgentFileURL)
   {
      return getDeviceName(userAgentHeader, userAgentFileURL);
   }

   /**
    * @param acceptHeader the Accept header, or null
    * @param acceptFileURL the Accept file, whose patterns are MIME types, or null
    * @return the device name, or null if no pattern matches
    */
   public String getDeviceNameForAccept(String acceptHeader, String acceptFileURL)
   {
      return getDeviceName(acceptHeader, acceptFileURL);
   }

   private String getDeviceName(String header, String fileURL)
   {
      String text = header == null || fileURL == null ? null : new TextResourceFile(fileURL).getFile();
      String[] lines = text == null ? new String[0] : text.split("\r?\n");
      for (int i = 0; i < lines.length; i++)
      {
         int separator = lines[i].indexOf('=');
         if (!lines[i].trim().startsWith("#") && separator > 0 && header.indexOf(lines[i].substring(0, separator).trim()) >= 0)
            return lines[i].substring(separator + 1).trim();
      }
      return null;
   }
}
