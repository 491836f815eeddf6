package com.hp.mwlabs.as.io.http;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * An HTTP/1.x request read from a connection: the constructor reads the request line and the
 * headers; the stream then yields the body, as many bytes as <code>Content-Length</code> gives
 * (none without it).
 */
public class HttpRequestInputStream extends RequestInputStream
{
   public static final String CLASS = HttpRequestInputStream.class.getName();

   /**
    * Reads the request line and the headers.
    *
    * @param in the bytes from the client
    * @throws IOException if the connection ends early or the request line is malformed
    */
   public HttpRequestInputStream(InputStream in) throws IOException
   {
      m_in = in;
      String line = readLine();
      while (line != null && line.length() == 0)
         line = readLine();
      if (line == null)
         throw new LocalizedIOException(CLASS, "noRequest", null);
      String[] parts = line.trim().split(" +");
      if (parts.length < 2 || parts.length > 3)
         throw new LocalizedIOException(CLASS, "badRequestLine", line);
      m_method = parts[0];
      m_target = parts[1];
      m_protocol = parts.length == 3 ? parts[2] : "HTTP/0.9";
      for (line = readLine(); line != null && line.length() > 0; line = readLine())
      {
         int colon = line.indexOf(':');
         if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !m_values.isEmpty())
         {
            int last = m_values.size() - 1;
            m_values.set(last, m_values.get(last) + " " + line.trim());
         }
         else if (colon > 0)
         {
            m_names.add(line.substring(0, colon).trim());
            m_values.add(line.substring(colon + 1).trim());
         }
      }
      String length = getHeader("Content-Length");
      try
      {
         m_remaining = length != null ? Long.parseLong(length.trim()) : 0;
      }
      catch (NumberFormatException e)
      {
         throw new LocalizedIOException(CLASS, "badContentLength", length);
      }
   }

   /**
    * @return the request method, e.g. GET
    */
   public String getMethod()
   {
      return m_method;
   }

   /**
    * @return the request target as sent: path and query string
    */
   public String getRequestTarget()
   {
      return m_target;
   }

   /**
    * @return the protocol of the request, e.g. HTTP/1.1
    */
   public String getProtocol()
   {
      return m_protocol;
   }

   public String getHeader(String name)
   {
      for (int i = 0; i < m_names.size(); i++)
      {
         if (((String)m_names.get(i)).equalsIgnoreCase(name))
            return (String)m_values.get(i);
      }
      return null;
   }

   public Enumeration getHeaders(String name)
   {
      Vector values = new Vector();
      for (int i = 0; i < m_names.size(); i++)
      {
         if (((String)m_names.get(i)).equalsIgnoreCase(name))
            values.add(m_values.get(i));
      }
      return values.elements();
   }

   /**
    * @return the names of the request's headers, each once, as first sent
    */
   public Enumeration getHeaderNames()
   {
      Vector names = new Vector();
      for (int i = 0; i < m_names.size(); i++)
      {
         boolean seen = false;
         for (int j = 0; j < names.size() && !seen; j++)
            seen = ((String)names.get(j)).equalsIgnoreCase((String)m_names.get(i));
         if (!seen)
            names.add(m_names.get(i));
      }
      return names.elements();
   }

   public int read() throws IOException
   {
      if (m_remaining <= 0)
         return -1;
      int b = m_in.read();
      if (b >= 0)
         m_remaining--;
      return b;
   }

   public int read(byte[] buffer, int offset, int length) throws IOException
   {
      if (length == 0)
         return 0;
      if (m_remaining <= 0)
         return -1;
      int count = m_in.read(buffer, offset, (int)Math.min(length, m_remaining));
      if (count > 0)
         m_remaining -= count;
      return count;
   }

   public int available() throws IOException
   {
      return (int)Math.min(m_in.available(), m_remaining);
   }

   /**
    * Reads one header line, ended by LF or CRLF, as ISO-8859-1.
    */
   private String readLine() throws IOException
   {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b = m_in.read();
      if (b < 0)
         return null;
      while (b >= 0 && b != '\n')
      {
         line.write(b);
         b = m_in.read();
      }
      String text = line.toString("ISO-8859-1");
      return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
   }

   private InputStream m_in;
   private String m_method;
   private String m_target;
   private String m_protocol;
   private List m_names = new ArrayList();
   private List m_values = new ArrayList();
   private long m_remaining;
}
