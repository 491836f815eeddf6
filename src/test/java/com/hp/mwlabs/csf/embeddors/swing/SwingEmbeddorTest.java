/*
 * Opens a SwingEmbeddor on the shipped server.xml, which starts the kernel and shows a frame whose
 * tabbed LogBrowser mirrors System.out and System.err. The test writes to System.out, watches the
 * stdout tab's document, and checks that every change to it runs on the event thread. It then
 * switches tabs and closes the window. Closing must stop every service, restore System.out and
 * dispose the frame.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import junit.framework.TestCase;

/**
 * The Swing start: the window shows the console streams and closing it stops the server. Needs a
 * display (CI runs the tests under Xvfb).
 */
public class SwingEmbeddorTest extends TestCase
{
   public void testConsoleWindow() throws Exception
   {
      // In a headless environment the test returns at once and passes without checking anything.
      if (GraphicsEnvironment.isHeadless())
         return;
      // Kept so that, after the window closes, the test can check the original stream is back.
      PrintStream original = System.out;
      final SwingEmbeddor embeddor =
         new SwingEmbeddor(new File("src/main/resources/server.xml").toURI().toURL());
      embeddor.open();
      assertEquals(9, embeddor.getKernel().getServiceManager().getServiceCount());
      // The frame title follows the selected tab, and the stdout tab is selected first.
      assertEquals("[STDOUT]", embeddor.getFrame().getTitle());

      LogBrowser browser = (LogBrowser)embeddor.getFrame().getContentPane().getComponent(0);
      JTextArea stdout = (JTextArea)((JScrollPane)browser.getComponentAt(0)).getViewport()
         .getView();
      // Swing changes the console's text on the event thread alone; bytes (a log handler's, in
      // the platform charset) show as the characters they encode.
      final boolean[] offEventThread = new boolean[1];
      stdout.getDocument().addDocumentListener(new DocumentListener()
      {
         public void insertUpdate(DocumentEvent event)
         {
            offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
         }

         public void removeUpdate(DocumentEvent event)
         {
            insertUpdate(event);
         }

         public void changedUpdate(DocumentEvent event)
         {
         }
      });
      System.out.println("console line");
      // Two byte paths, write(byte[]) and write(byte[], int, int), both encoded in the platform
      // charset. They must show up decoded and joined as one run of text.
      System.out.write("caf\u00e9".getBytes());
      byte[] naif = "na\u00eff".getBytes();
      System.out.write(naif, 0, naif.length);
      System.out.flush();
      // Gives the console time to carry the text over to the event thread before it is read.
      Thread.sleep(1500);
      assertTrue(stdout.getText().indexOf("console line") >= 0);
      assertTrue(stdout.getText().indexOf("caf\u00e9na\u00eff") >= 0);
      assertFalse(offEventThread[0]);

      browser.setSelectedIndex(1);
      assertEquals("[STDERR]", embeddor.getFrame().getTitle());

      // The closing event is dispatched on the event thread, and invokeAndWait blocks until its
      // handler returns. The assertions that follow therefore see its effects.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            embeddor.getFrame().dispatchEvent(
               new WindowEvent(embeddor.getFrame(), WindowEvent.WINDOW_CLOSING));
         }
      });
      assertEquals(0, embeddor.getKernel().getServiceManager().getServiceCount());
      assertSame(original, System.out);
      assertFalse(embeddor.getFrame().isDisplayable());
   }
}
