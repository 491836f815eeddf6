package com.hp.mwlabs.as.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of a response: the headers, set until the response is committed, and the body, held
 * in a buffer until it fills or is flushed. The first write of the buffer to the client writes
 * the headers and commits the response.
 */
public abstract class ResponseOutputStream extends OutputStream
{
   public static final String CLASS = ResponseOutputStream.class.getName();

   /**
    * @param size the smallest size of the body buffer
    * @throws IOException if body bytes have been written already
    */
   public abstract void setBufferSize(int size) throws IOException;

   /**
    * @return the size of the body buffer
    */
   public abstract int getBufferSize();

   /**
    * @return true once the headers have been written, i.e. the response is committed
    */
   public abstract boolean areHeadersWritten();

   /**
    * Marks the headers as written (or not) without writing them, for a caller that writes the
    * whole response itself.
    *
    * @param written true if the headers count as written
    */
   public abstract void setHeadersWritten(boolean written);

   /**
    * Drops the buffered body, the headers and the status.
    *
    * @throws IOException if the response is committed
    */
   public abstract void reset() throws IOException;

   /**
    * Drops the buffered body.
    *
    * @throws IOException if the response is committed
    */
   public abstract void resetBuffer() throws IOException;

   /**
    * Sets a header, replacing any value it has. Ignored once the response is committed.
    *
    * @param name the name of the header
    * @param value its value
    */
   public abstract void setHeader(String name, String value);

   /**
    * @param name the name of a header, in any case
    * @return its first value, or null
    */
   public abstract String getHeader(String name);

   /**
    * Writes a String as ISO-8859-1 bytes.
    *
    * @param text the text to write
    * @throws IOException if the bytes cannot be written
    */
   public void write(String text) throws IOException
   {
      write(text.getBytes("ISO-8859-1"));
   }
}
