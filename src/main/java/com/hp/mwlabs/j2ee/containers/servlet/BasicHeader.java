package com.hp.mwlabs.j2ee.containers.servlet;

/**
 * A header value with parameters, e.g. <code>text/html; charset=UTF-8</code>: the bare value
 * before the first <code>;</code>, and the parameters after it.
 */
public class BasicHeader extends BasicParameters
{
   public static final String CLASS = BasicHeader.class.getName();

   /**
    * @param header the header value
    */
   public BasicHeader(String header)
   {
      int semicolon = header.indexOf(';');
      m_value = (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
      if (semicolon < 0)
         return;
      String[] parameters = header.substring(semicolon + 1).split(";");
      for (int i = 0; i < parameters.length; i++)
      {
         int equals = parameters[i].indexOf('=');
         if (equals > 0)
         {
            String value = parameters[i].substring(equals + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
               value = value.substring(1, value.length() - 1);
            setParameter(parameters[i].substring(0, equals).trim().toLowerCase(), value);
         }
      }
   }

   /**
    * @return the bare value, without parameters
    */
   public String getValue()
   {
      return m_value;
   }

   private String m_value;
}
