/*
 * Collects a tag body's output in a growing CharArrayWriter instead of passing it to the enclosing
 * writer. The tag later reads it back as a string or a reader, or copies it out with writeOut.
 * Every print and println overload turns its value into text and ends in one of the write methods,
 * so all output lands in the same buffer.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The body of a body tag: an unbounded buffer over the enclosing writer. Closing does nothing.
 */
public class BodyContentImpl extends BodyContent
{
   public static final String CLASS = BodyContentImpl.class.getName();

   private static final String LINE = System.getProperty("line.separator");

   /**
    * @param enclosing the writer the body is written in
    */
   public BodyContentImpl(JspWriter enclosing)
   {
      super(enclosing);
   }

   public Reader getReader()
   {
      // The reader reads a copy of the content so far; later writes do not appear in it.
      return new CharArrayReader(m_buffer.toCharArray());
   }

   public String getString()
   {
      return m_buffer.toString();
   }

   public void writeOut(Writer out) throws IOException
   {
      // Copies the content to the given writer and keeps it in the buffer.
      m_buffer.writeTo(out);
   }

   public void write(char[] chars, int offset, int length)
   {
      m_buffer.write(chars, offset, length);
   }

   public void write(String text, int offset, int length)
   {
      m_buffer.write(text, offset, length);
   }

   public void write(int c)
   {
      m_buffer.write(c);
   }

   public void newLine()
   {
      m_buffer.write(LINE, 0, LINE.length());
   }

   public void print(boolean b)
   {
      print(String.valueOf(b));
   }

   public void print(char c)
   {
      print(String.valueOf(c));
   }

   public void print(int i)
   {
      print(String.valueOf(i));
   }

   public void print(long l)
   {
      print(String.valueOf(l));
   }

   public void print(float f)
   {
      print(String.valueOf(f));
   }

   public void print(double d)
   {
      print(String.valueOf(d));
   }

   public void print(char[] s)
   {
      write(s, 0, s.length);
   }

   public void print(String s)
   {
      // A null string is printed as the text null.
      s = String.valueOf(s);
      write(s, 0, s.length());
   }

   public void print(Object o)
   {
      print(String.valueOf(o));
   }

   public void println()
   {
      newLine();
   }

   public void println(boolean x)
   {
      print(x);
      newLine();
   }

   public void println(char x)
   {
      print(x);
      newLine();
   }

   public void println(int x)
   {
      print(x);
      newLine();
   }

   public void println(long x)
   {
      print(x);
      newLine();
   }

   public void println(float x)
   {
      print(x);
      newLine();
   }

   public void println(double x)
   {
      print(x);
      newLine();
   }

   public void println(char[] x)
   {
      print(x);
      newLine();
   }

   public void println(String x)
   {
      print(x);
      newLine();
   }

   public void println(Object x)
   {
      print(x);
      newLine();
   }

   public void clear()
   {
      // Nothing is ever flushed from this buffer, so clear, unlike the page writer's clear, never
      // throws; it simply empties the buffer.
      m_buffer.reset();
   }

   public void clearBuffer()
   {
      m_buffer.reset();
   }

   public void close()
   {
   }

   public int getRemaining()
   {
      // The buffer has no fixed size, so no remaining count is reported.
      return 0;
   }

   /**
    * Holds the whole body; clear and clearBuffer reset it, and it is never flushed.
    */
   private CharArrayWriter m_buffer = new CharArrayWriter();
}
