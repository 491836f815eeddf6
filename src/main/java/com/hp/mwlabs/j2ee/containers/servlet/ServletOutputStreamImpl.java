package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The servlet's view of the response bytes, over the response's raw stream.
 */
public class ServletOutputStreamImpl extends ServletOutputStream
{
   public static final String CLASS = ServletOutputStreamImpl.class.getName();

   /**
    * @param raw the response's raw stream
    * @throws IOException if the stream cannot be used
    */
   public ServletOutputStreamImpl(ResponseOutputStream raw) throws IOException
   {
      m_raw = raw;
   }

   public void write(int b) throws IOException
   {
      checkOpen();
      m_raw.write(b);
   }

   public void write(byte[] bytes, int offset, int length) throws IOException
   {
      checkOpen();
      m_raw.write(bytes, offset, length);
   }

   public void flush() throws IOException
   {
      if (!m_closed)
         m_raw.flush();
   }

   /**
    * Flushes the response; later writes fail.
    */
   public void close() throws IOException
   {
      if (!m_closed)
      {
         m_raw.flush();
         m_closed = true;
      }
   }

   /**
    * @return true once the stream is closed
    */
   public boolean isClosed()
   {
      return m_closed;
   }

   /**
    * Drops the buffered body, headers and status.
    *
    * @throws IOException if the response is committed
    */
   public void reset() throws IOException
   {
      m_raw.reset();
   }

   /**
    * Drops the buffered body.
    *
    * @throws IOException if the response is committed
    */
   public void resetBuffer() throws IOException
   {
      m_raw.resetBuffer();
   }

   private void checkOpen() throws IOException
   {
      if (m_closed)
         throw new LocalizedIOException(CLASS, "closed", null);
   }

   private ResponseOutputStream m_raw;
   private boolean m_closed;
}
