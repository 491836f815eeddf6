package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.util.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed pane that redirects System.out and System.err into text areas.
 */
public class LogBrowser extends JTabbedPane
                        implements ChangeListener
{
   public static final String CLASS = LogBrowser.class.getName();

   public LogBrowser()
   {
      // place the tabs at the bottom of the pane
      setTabPlacement(SwingConstants.BOTTOM);
   }

   /**
    * Replaces System.out and System.err for the whole process. The previous streams are saved so
    * that destroy can put them back. The stdout tab is added first, so it is tab 0.
    */
   public void initialize(JTextArea stdoutPane,JTextArea stderrPane)
   {
      String name,tooltip;

      // intialize standard output
      m_out = System.out;
      name = ResourceManager.getString(CLASS,"string.stdout.name","STDOUT");
      tooltip = ResourceManager.getString(CLASS,"string.stdout.tooltip",
         "Standard Output");
      addTab(name,null,new JScrollPane(stdoutPane),tooltip);
      System.setOut (new LogBrowserPrintStream (
         new ByteArrayOutputStream(0),stdoutPane,name));

      // intialize standard error
      m_err = System.err;
      name = ResourceManager.getString(CLASS,"string.stderr.name","STDERR");
      tooltip = ResourceManager.getString(CLASS,"string.stderr.tooltip",
         "Standard Error");
      addTab(name,null,new JScrollPane(stderrPane),tooltip);
      System.setErr (new LogBrowserPrintStream (
         new ByteArrayOutputStream(0),stderrPane,name));

      // make sure the title is set
      putClientProperty("$TITLE$","["+getTitleAt(0)+"]");
      // Keeps the "$TITLE$" client property in step with the selected tab, e.g. "[STDOUT]".
      addChangeListener(this);
   }

   /**
    * Restores the original streams and removes the tabs.
    */
   public void destroy()
   {
      // Removed before removeAll, so that stateChanged cannot run getTitleAt on an empty pane,
      // where getSelectedIndex() is -1.
      removeChangeListener(this);

      // restore err stream
      PrintStream ps = System.err;
      // The original stream is restored before the redirect stream is closed, so that later writes
      // do not go to a closed stream. Closing it also ends its writer thread.
      System.setErr(m_err);
      ps.close();

      // restore out stream
      ps = System.out;
      System.setOut(m_out);
      ps.close();

      // remove all tabs
      removeAll();
   }

   public void stateChanged (ChangeEvent e)
   {
      putClientProperty("$TITLE$","["+getTitleAt(getSelectedIndex())+"]");
   }

   //////////////////////////////////////////////////////////////////////////
   // private data
   //////////////////////////////////////////////////////////////////////////

   private PrintStream m_out,m_err;
}

//////////////////////////////////////////////////////////////////////////
// End
//////////////////////////////////////////////////////////////////////////
