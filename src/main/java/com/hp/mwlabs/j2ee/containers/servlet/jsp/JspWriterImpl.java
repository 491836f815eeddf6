/*
 * Buffers a page's output in a char array and sends it to the writer of the attached response.
 * Writes fill the buffer; when it is full, it grows if unbounded, is flushed if autoFlush is on,
 * or raises an overflow error otherwise. The response's writer is fetched only when characters are
 * first sent, so setResponse must come before that. setResponse also resets the buffer and the
 * flushed flag, so one instance can serve another response. Every print and println overload turns
 * its value into text and ends in write(char[], int, int).
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.io.LocalizedIOException;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The <code>out</code> of a page: a buffer over the response's writer, which is fetched at the
 * first flush that has something to write. Closing flushes but leaves the response's writer
 * open, since an including page may still write.
 */
public class JspWriterImpl extends JspWriter
{
   public static final String CLASS = JspWriterImpl.class.getName();

   /**
    * newLine writes this JVM's line separator rather than a fixed newline.
    */
   private static final String LINE = System.getProperty("line.separator");

   public JspWriterImpl()
   {
      // The superclass stores DEFAULT_BUFFER and autoFlush true; setBufferSize then turns the
      // default into 8192 characters and allocates the array.
      super(DEFAULT_BUFFER, true);
      setBufferSize(DEFAULT_BUFFER);
   }

   /**
    * @param size a size in characters, or NO_BUFFER, DEFAULT_BUFFER or UNBOUNDED_BUFFER
    */
   public void setBufferSize(int size)
   {
      // DEFAULT_BUFFER becomes 8192. NO_BUFFER (0) and UNBOUNDED_BUFFER (negative) keep their
      // values, and both get a 1024-char array, which the unbounded case doubles as needed.
      bufferSize = size == DEFAULT_BUFFER ? 8192 : size;
      m_buffer = new char[bufferSize > 0 ? bufferSize : 1024];
      // Any text still buffered is dropped, not sent.
      m_count = 0;
   }

   public void setAutoFlush(boolean autoFlush)
   {
      this.autoFlush = autoFlush;
   }

   /**
    * @param response the response written to, or null to detach the writer
    */
   public void setResponse(ServletResponse response)
   {
      m_response = response;
      // Clearing the cached writer makes the next flush fetch the new response's writer.
      m_out = null;
      m_count = 0;
      m_flushed = false;
   }

   public void write(char[] chars, int offset, int length) throws IOException
   {
      if (bufferSize == NO_BUFFER)
      {
         // Without a buffer, any text still held is sent first so the output keeps its order; then
         // the characters go straight to the response.
         flushBuffer();
         getWriter().write(chars, offset, length);
         m_flushed = true;
         return;
      }
      while (length > 0)
      {
         // For example, with 8192 chars and autoFlush on, writing 10000 into an empty buffer
         // copies 8192, flushes them when the buffer is full, then copies the last 1808.
         if (m_count == m_buffer.length)
         {
            if (bufferSize == UNBOUNDED_BUFFER)
            {
               char[] larger = new char[m_buffer.length * 2];
               System.arraycopy(m_buffer, 0, larger, 0, m_count);
               m_buffer = larger;
            }
            else if (autoFlush)
               flushBuffer();
            else
               throw new LocalizedIOException(CLASS, "overflow", new Integer(bufferSize));
         }
         // Copies as much as fits; the loop repeats until every character is buffered.
         int n = Math.min(length, m_buffer.length - m_count);
         System.arraycopy(chars, offset, m_buffer, m_count, n);
         m_count += n;
         offset += n;
         length -= n;
      }
   }

   public void write(String text, int offset, int length) throws IOException
   {
      // The substring is copied out so that strings take the same path as char arrays.
      char[] chars = new char[length];
      text.getChars(offset, offset + length, chars, 0);
      write(chars, 0, length);
   }

   public void write(int c) throws IOException
   {
      // The int is cast to char, which keeps only its low 16 bits.
      write(new char[] { (char)c }, 0, 1);
   }

   public void newLine() throws IOException
   {
      write(LINE);
   }

   public void print(boolean b) throws IOException
   {
      write(String.valueOf(b));
   }

   public void print(char c) throws IOException
   {
      write(String.valueOf(c));
   }

   public void print(int i) throws IOException
   {
      write(String.valueOf(i));
   }

   public void print(long l) throws IOException
   {
      write(String.valueOf(l));
   }

   public void print(float f) throws IOException
   {
      write(String.valueOf(f));
   }

   public void print(double d) throws IOException
   {
      write(String.valueOf(d));
   }

   public void print(char[] s) throws IOException
   {
      write(s);
   }

   public void print(String s) throws IOException
   {
      write(String.valueOf(s));
   }

   public void print(Object o) throws IOException
   {
      write(String.valueOf(o));
   }

   public void println() throws IOException
   {
      newLine();
   }

   public void println(boolean x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(char x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(int x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(long x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(float x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(double x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(char[] x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(String x) throws IOException
   {
      print(x);
      newLine();
   }

   public void println(Object x) throws IOException
   {
      print(x);
      newLine();
   }

   /**
    * @throws IOException once part of the buffer has been sent
    */
   public void clear() throws IOException
   {
      // Text already sent to the response cannot be taken back, so clear refuses; clearBuffer
      // drops the buffer regardless.
      if (m_flushed)
         throw new LocalizedIOException(CLASS, "flushed", null);
      m_count = 0;
   }

   public void clearBuffer() throws IOException
   {
      m_count = 0;
   }

   public void flush() throws IOException
   {
      flushBuffer();
      // The response's writer is flushed only if it was fetched, so flushing a page with no output
      // fetches nothing.
      if (m_out != null)
         m_out.flush();
   }

   public void close() throws IOException
   {
      // With no response attached there is nowhere to write, so close does nothing.
      if (m_response != null)
         flush();
   }

   public int getRemaining()
   {
      // Unbuffered and unbounded writers report 0 remaining.
      return bufferSize > 0 ? bufferSize - m_count : 0;
   }

   private void flushBuffer() throws IOException
   {
      // An empty buffer fetches no writer, so getWriter is never called on the response for a page
      // that wrote nothing.
      if (m_count > 0)
      {
         getWriter().write(m_buffer, 0, m_count);
         m_count = 0;
         m_flushed = true;
      }
   }

   private Writer getWriter() throws IOException
   {
      if (m_out == null)
         m_out = m_response.getWriter();
      return m_out;
   }

   private ServletResponse m_response;
   private Writer m_out;
   private char[] m_buffer;
   private int m_count;
   /**
    * Becomes true once any characters reach the response's writer; clear checks it.
    */
   private boolean m_flushed;
}
