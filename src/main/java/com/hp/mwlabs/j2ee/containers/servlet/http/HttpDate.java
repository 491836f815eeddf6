package com.hp.mwlabs.j2ee.containers.servlet.http;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates: RFC 1123 (the form written), RFC 850 and the C library's asctime form (also read).
 */
public class HttpDate
{
   public static final String CLASS = HttpDate.class.getName();

   /**
    * @param text a date in one of the three HTTP forms
    * @return the date
    * @throws ParseException if the text is in none of them
    */
   public static Date parseDate(String text) throws ParseException
   {
      for (int i = 0; i < PATTERNS.length; i++)
      {
         ParsePosition position = new ParsePosition(0);
         Date date = createFormat(PATTERNS[i]).parse(text.trim(), position);
         if (date != null && position.getIndex() == text.trim().length())
            return date;
      }
      throw new ParseException(text, 0);
   }

   /**
    * @param date a date
    * @return the date in the RFC 1123 form, e.g. <code>Sun, 06 Nov 1994 08:49:37 GMT</code>
    */
   public static String format(Date date)
   {
      return createFormat(PATTERNS[0]).format(date);
   }

   private static SimpleDateFormat createFormat(String pattern)
   {
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format;
   }

   private static final String[] PATTERNS = {
      "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };
}
