package com.hp.mwlabs.as.io.http;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP/1.1 response to a connection that closes after it. The body is buffered; when the
 * buffer overflows or is flushed, the status line and headers are written first and the
 * response is committed. {@link #finish()} ends the response: a response that was never
 * committed is sent with its <code>Content-Length</code>.
 */
public class HttpResponseOutputStream extends ResponseOutputStream
{
   public static final String CLASS = HttpResponseOutputStream.class.getName();

   /**
    * @param out the bytes to the client
    */
   public HttpResponseOutputStream(OutputStream out)
   {
      m_out = out;
   }

   /**
    * @param code the status code; ignored once committed
    */
   public void setStatusCode(int code)
   {
      if (!m_headersWritten)
      {
         m_status = code;
         m_reason = null;
      }
   }

   /**
    * @param reason the reason phrase of the status line; null for the standard one
    */
   public void setReasonPhrase(String reason)
   {
      if (!m_headersWritten)
         m_reason = reason;
   }

   public void setBufferSize(int size) throws IOException
   {
      if (m_headersWritten || m_buffer.size() > 0)
         throw new LocalizedIOException(CLASS, "bodyWritten", null);
      m_bufferSize = Math.max(size, 0);
   }

   public int getBufferSize()
   {
      return m_bufferSize;
   }

   public boolean areHeadersWritten()
   {
      return m_headersWritten;
   }

   public void setHeadersWritten(boolean written)
   {
      m_headersWritten = written;
   }

   public void reset() throws IOException
   {
      resetBuffer();
      m_names.clear();
      m_values.clear();
      m_status = 200;
      m_reason = null;
   }

   public void resetBuffer() throws IOException
   {
      if (m_headersWritten)
         throw new LocalizedIOException(CLASS, "committed", null);
      m_buffer.reset();
   }

   public void setHeader(String name, String value)
   {
      if (m_headersWritten)
         return;
      for (int i = m_names.size() - 1; i >= 0; i--)
      {
         if (((String)m_names.get(i)).equalsIgnoreCase(name))
         {
            m_names.remove(i);
            m_values.remove(i);
         }
      }
      addHeader(name, value);
   }

   /**
    * Adds a value to a header, keeping the values it has. Ignored once the response is
    * committed.
    *
    * @param name the name of the header
    * @param value the added value
    */
   public void addHeader(String name, String value)
   {
      if (m_headersWritten || value == null)
         return;
      m_names.add(name);
      m_values.add(value);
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

   public void write(int b) throws IOException
   {
      m_buffer.write(b);
      if (m_buffer.size() >= m_bufferSize)
         flushBuffer();
   }

   public void write(byte[] bytes, int offset, int length) throws IOException
   {
      if (m_buffer.size() + length > m_bufferSize)
      {
         flushBuffer();
         m_out.write(bytes, offset, length);
      }
      else
         m_buffer.write(bytes, offset, length);
   }

   public void flush() throws IOException
   {
      flushBuffer();
      m_out.flush();
   }

   /**
    * Ends the response. Uncommitted, it is sent whole with its length; the bytes to the client
    * are flushed. Later writes go nowhere.
    *
    * @throws IOException if the response cannot be written
    */
   public void finish() throws IOException
   {
      if (!m_headersWritten && getHeader("Content-Length") == null)
         setHeader("Content-Length", Integer.toString(m_buffer.size()));
      flush();
   }

   public void close() throws IOException
   {
      finish();
   }

   /**
    * Writes the headers if they are not yet written, then the buffered body.
    */
   private void flushBuffer() throws IOException
   {
      if (!m_headersWritten)
         writeHeaders();
      m_buffer.writeTo(m_out);
      m_buffer.reset();
   }

   private void writeHeaders() throws IOException
   {
      StringBuffer head = new StringBuffer("HTTP/1.1 ");
      head.append(m_status).append(' ');
      head.append(m_reason != null ? m_reason : getReason(m_status)).append("\r\n");
      setHeader("Connection", "close");
      for (int i = 0; i < m_names.size(); i++)
         head.append(m_names.get(i)).append(": ").append(m_values.get(i)).append("\r\n");
      head.append("\r\n");
      m_headersWritten = true;
      m_out.write(head.toString().getBytes("ISO-8859-1"));
   }

   /**
    * @param status a status code
    * @return its standard reason phrase
    */
   public static String getReason(int status)
   {
      switch (status)
      {
         case 200: return "OK";
         case 201: return "Created";
         case 202: return "Accepted";
         case 204: return "No Content";
         case 301: return "Moved Permanently";
         case 302: return "Found";
         case 303: return "See Other";
         case 304: return "Not Modified";
         case 307: return "Temporary Redirect";
         case 400: return "Bad Request";
         case 401: return "Unauthorized";
         case 403: return "Forbidden";
         case 404: return "Not Found";
         case 405: return "Method Not Allowed";
         case 500: return "Internal Server Error";
         case 501: return "Not Implemented";
         case 503: return "Service Unavailable";
         default: return "Status " + status;
      }
   }

   private OutputStream m_out;
   private ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();
   private int m_bufferSize = 8192;
   private boolean m_headersWritten;
   private int m_status = 200;
   private String m_reason;
   private List m_names = new ArrayList();
   private List m_values = new ArrayList();
}
