package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The servlet's writer of the response text.
 */
public class ServletPrintWriter extends PrintWriter
{
   public static final String CLASS = ServletPrintWriter.class.getName();

   /**
    * @param writer the encoder into the response's raw stream
    */
   public ServletPrintWriter(ServletOutputStreamWriter writer)
   {
      super(writer, false);
      m_writer = writer;
   }

   /**
    * Drops the buffered body, headers and status.
    *
    * @throws IOException if the response is committed
    */
   public void reset() throws IOException
   {
      m_writer.getRawStream().reset();
   }

   /**
    * Drops the buffered body.
    *
    * @throws IOException if the response is committed
    */
   public void resetBuffer() throws IOException
   {
      m_writer.getRawStream().resetBuffer();
   }

   private ServletOutputStreamWriter m_writer;
}
