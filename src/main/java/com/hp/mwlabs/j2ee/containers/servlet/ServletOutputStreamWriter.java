package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Encodes the characters a servlet writes straight into the response's raw stream, so that
 * resetting the raw stream's buffer drops them all: nothing is held back in the writer.
 */
public class ServletOutputStreamWriter extends Writer
{
   public static final String CLASS = ServletOutputStreamWriter.class.getName();

   /**
    * @param raw the response's raw stream
    * @param encoding the character encoding
    * @throws UnsupportedEncodingException if the encoding is not supported
    */
   public ServletOutputStreamWriter(ResponseOutputStream raw, String encoding)
      throws UnsupportedEncodingException
   {
      m_raw = raw;
      try
      {
         m_charset = Charset.forName(encoding);
      }
      catch (IllegalArgumentException e)
      {
         throw new UnsupportedEncodingException(encoding);
      }
   }

   /**
    * @return the response's raw stream
    */
   public ResponseOutputStream getRawStream()
   {
      return m_raw;
   }

   /**
    * @return the name of the character encoding
    */
   public String getEncoding()
   {
      return m_charset.name();
   }

   public void write(char[] chars, int offset, int length) throws IOException
   {
      m_raw.write(new String(chars, offset, length).getBytes(m_charset));
   }

   public void write(String text, int offset, int length) throws IOException
   {
      m_raw.write(text.substring(offset, offset + length).getBytes(m_charset));
   }

   public void flush() throws IOException
   {
      m_raw.flush();
   }

   public void close() throws IOException
   {
      m_raw.flush();
   }

   private ResponseOutputStream m_raw;
   private Charset m_charset;
}
