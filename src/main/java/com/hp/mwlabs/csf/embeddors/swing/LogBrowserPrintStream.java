package com.hp.mwlabs.csf.embeddors.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.AccessController;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

import sun.security.action.GetPropertyAction;

/**
 * Print stream that buffers its output and has it appended to a text area
 * on the event thread, from a background thread.
 */
public class LogBrowserPrintStream extends PrintStream implements Runnable
{
   /**
    * Writes are collected in m_buffer. A background thread passes them to the event thread, which
    * appends them to the text area, when woken, or every second.
    */
   public static final String CLASS = LogBrowserPrintStream.class.getName();

   public LogBrowserPrintStream(OutputStream out, JTextArea textArea,
      int bufferSize,String name)
   {
      super(out);

      m_textArea = textArea;
      // The caret does not follow the appended text; run moves it to the end only when it
      // scrolls.
      if (m_textArea.getCaret() instanceof DefaultCaret)
         ((DefaultCaret)m_textArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
      m_bufferSize = bufferSize;
      m_buffer = new StringBuffer(m_bufferSize);
      // Read with privileges so the property lookup works under a security manager.
      m_lineSeparator = (String)AccessController.doPrivileged (
         new GetPropertyAction("line.separator"));

      // One thread per stream. It ends only after close sets m_closed.
      Thread thread = new Thread(this,"log-browser-"+name);
      thread.start();
   }

   public LogBrowserPrintStream(OutputStream out,JTextArea textArea,
      String name)
   {
      this(out,textArea,1024,name);
   }

   ////////////////////////////////////////////////////////////////////////
   // java.io.PrintStream API
   ////////////////////////////////////////////////////////////////////////

   /**
    * Finalize the stream.
    *
    * @throws Throwable If an error occurs.
    */
   protected void finalize() throws Throwable
   {
      // If the stream is already closed, close() only sets the error flag.
      close();
      super.finalize();
   }

   /**
    * Flag that an error occurred.
    */
   protected void setError()
   {
      // Overrides PrintStream's flag, so checkError reports only errors set here. Writing after
      // close sets this flag instead of throwing.
      m_error = true;
   }

   /**
    * Returns true if an error has occurred.
    *
    * @return <tt>true</tt> if an error has occurred.
    */
   public boolean checkError()
   {
      return m_error;
   }

   /**
    * Prints the boolean value <i>b</i>
    *
    * @param b boolean value to print
    */
   public void print(boolean b)
   {
      ensureOpen();
      m_buffer.append(b==true?"true":"false");
      checkLengthNotify();
   }

   /**
    * Prints the character <i>c</i>
    *
    * @param c character value to print
    */
   public void print(char c)
   {
      ensureOpen();
      m_buffer.append(c);
      checkLengthNotify();
   }

   /**
    * Prints the integer <i>i</i>
    *
    * @param i integer value to print
    */
   public void print(int i)
   {
      ensureOpen();
      m_buffer.append(i);
      checkLengthNotify();
   }

   /**
    * Prints the long <i>l</i>
    *
    * @param l long value to print
    */
   public void print(long l)
   {
      ensureOpen();
      m_buffer.append(l);
      checkLengthNotify();
   }

   /**
    * Prints the float <i>f</i>
    *
    * @param f float value to print
    */
   public void print(float f)
   {
      ensureOpen();
      m_buffer.append(f);
      checkLengthNotify();
   }

   /**
    * Prints the double <i>d</i>
    *
    * @param d double value to print
    */
   public void print(double d)
   {
      ensureOpen();
      m_buffer.append(d);
      checkLengthNotify();
   }

   /**
    * Prints the character array <i>c</i>
    *
    * @param c character array to print
    */
   public void print(char c[])
   {
      ensureOpen();
      m_buffer.append(c);
      checkLengthNotify();
   }

   /**
    * Prints the String <i>s</i>
    *
    * @param s string value to print
    */
   public void print(String s)
   {
      // Matches PrintStream, which prints a null string as "null".
      if (s == null)
         s = "null";
      ensureOpen();
      m_buffer.append(s);
      checkLengthNotify();
   }

   /**
    * Prints the object value <i>o</i>
    *
    * @param o object value to print
    */
   public void print(Object o)
   {
      ensureOpen();
      m_buffer.append(String.valueOf(o));
      checkLengthNotify();
   }

   /**
    * Prints a line separator
    */
   public void println()
   {
      newline();
   }

   /**
    * Prints the boolean value <i>x</i> followed by a line separator.
    *
    * @param x boolean
    */
   public void println(boolean x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the character <i>x</i> followed by a line separator.
    *
    * @param x character
    */
   public void println(char x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the integer <i>x</i> followed by a line separator.
    *
    * @param x integer
    */
   public void println(int x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the long <i>x</i> followed by a line separator.
    *
    * @param x long
    */
   public void println(long x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the float <i>x</i> followed by a line separator.
    *
    * @param x float
    */
   public void println(float x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the double <i>x</i> followed by a line separator.
    *
    * @param x double
    */
   public void println(double x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the character array <i>x</i> followed by a line separator.
    *
    * @param x character array
    */
   public void println(char[] x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the string <i>x</i> followed by a line separator.
    *
    * @param x string
    */
   public void println(String x)
   {
      print(x);
      newline();
   }

   /**
    * Prints the object value <i>x</i> followed by a line separator.
    *
    * @param x object
    */
   public void println(Object x)
   {
      print(x);
      newline();
   }

   /**
    * Writes the bytes in <i>buf</i>
    *
    * @param buf bytes to write
    *
    * @exception IOException If an I/O error occurs.
    */
   public void write(byte[] buf)
      throws IOException
   {
      ensureOpen();
      // Decoded in the platform charset, in which byte writers encode their text by default.
      if (buf != null)
         m_buffer.append(new String(buf));
      checkLengthNotify();
   }

   /**
    * Writes the bytes in <i>buf</i> starting at the specified offset and
    * of the specified length.
    *
    * @param buf bytes to write
    * @param off offset into the buffer
    * @param len length to write
    *
    */
   public void write(byte[] buf,int off,int len)
   {
      ensureOpen();
      m_buffer.append(new String(buf,off,len));
      checkLengthNotify();
   }

   /**
    * Writes the byte <i>b</i>
    *
    * @param b byte to write
    */
   public synchronized void write(int b)
   {
      ensureOpen();
      // Keeps the low 16 bits of b, not the low 8. For example, 0x141 appends U+0141.
      m_buffer.append((char)b);
      checkLengthNotify();
   }

   /**
    * Flushes the buffer.
    */
   public synchronized void flush()
   {
      // Does nothing after close.
      if (m_closed == true)
         return;
      synchronized (m_buffer)
      {
         // wake up the writer
         m_buffer.notify();
      }
   }

   /**
    * Closes the stream.
    */
   public synchronized void close()
   {
      // A second close only sets the error flag. The notify lets the writer drain the buffer once
      // more before it sees m_closed and ends.
      ensureOpen();
      m_closed = true;
      synchronized (m_buffer)
      {
         // wake up the writer
         m_buffer.notify();
      }
   }

   /**
    * Copies buffered text into the text area until the stream is closed.
    */
   public void run()
   {
      do
      {
         synchronized (m_buffer)
         {
            try
            {
               // wait releases the lock. It returns on a notify from checkLengthNotify, flush or
               // close, or after 1000 ms. StringBuffer methods lock the same object, so print
               // calls block until the drain below is done, and no text can slip in between
               // toString and setLength(0).
               m_buffer.wait(1000);

               // write buffer out
               if (m_buffer.length() > 0)
               {
                  final String text = m_buffer.toString();

                  // reset buffer
                  m_buffer.setLength(0);

                  // Swing reads and changes the text area on the event thread alone; the texts
                  // are appended in the order they were posted.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        // check if autoscroll is on
                        boolean autoscroll = false;
                        // Autoscroll applies only with no selection and with the view at the
                        // bottom. Example: view height 5000, y 4600, port 400 gives 400, which is
                        // not > 400, so it scrolls. With y 4000 the result is 1000 > 400, and the
                        // view is left where the user put it.
                        if (m_textArea.getSelectionStart() ==
                           m_textArea.getSelectionEnd())
                        {
                           // text area is not selected
                           autoscroll = true;

                           // check if scrollpane is at it bottom
                           Container parent = m_textArea.getParent();
                           if (parent instanceof JViewport)
                           {
                              JViewport viewport = (JViewport)parent;
                              Point pt = viewport.getViewPosition();
                              Dimension viewSize = viewport.getViewSize();
                              Dimension portSize = viewport.getSize();
                              if ( (viewSize.height-pt.y) > portSize.height)
                              {
                                 autoscroll = false;
                              }
                           }
                        }

                        // dump out buffer
                        m_textArea.append(text);
                  
                        // trim the text area to the last 2000 lines
                        int lines = m_textArea.getLineCount();
                        // Keeps the last 2000 lines. For example, with 2150 lines, text up to the
                        // start of line 150 is removed. On BadLocationException nothing is trimmed.
                        if (lines > 2000) {
                           int line = lines - 2000;
                           try {
                              int offset = m_textArea.getLineStartOffset(line);
                              m_textArea.replaceRange(null,0,offset);
                           } catch (BadLocationException e) {}
                        }

                        // if the view was at the bottom move the caret to the end
                        if (autoscroll == true)
                           m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                     }
                  });
               }
            }
            catch (InterruptedException e)
            {
            }
         }
      } while (m_closed == false);
   }

   ////////////////////////////////////////////////////////////////////////
   // private methods
   ////////////////////////////////////////////////////////////////////////

   private void checkLengthNotify()
   {
      // The writer is woken early once 1024 chars (the default size) are buffered. Smaller output
      // waits for flush or the 1000 ms timeout.
      if (m_buffer.length() >= m_bufferSize)
      {
         synchronized (m_buffer)
         {
            // wake up the writer
            m_buffer.notify();
         }
      }
   }

   private void ensureOpen()
   {
      if (m_closed == true)
         setError();
   }

   private void newline()
   {
      ensureOpen();
      m_buffer.append(m_lineSeparator);
      checkLengthNotify();
   }

   //////////////////////////////////////////////////////////////////////////
   // private data
   //////////////////////////////////////////////////////////////////////////

   private JTextArea m_textArea;
   private int m_bufferSize;
   private StringBuffer m_buffer;
   private boolean m_closed, m_error;
   private String m_lineSeparator;
}

//////////////////////////////////////////////////////////////////////////
// End
//////////////////////////////////////////////////////////////////////////
