package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.csf.ServiceKernel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Desktop start of the server: a window that shows the {@link LogBrowser} as the server's
 * console and runs the service kernel. Closing the window stops the server.
 */
public class SwingEmbeddor
{
   public static final String CLASS = SwingEmbeddor.class.getName();

   /**
    * @param configuration the location of the server configuration
    */
   public SwingEmbeddor(URL configuration)
   {
      m_kernel = new ServiceKernel(configuration);
   }

   /**
    * @return the kernel this window runs
    */
   public ServiceKernel getKernel()
   {
      return m_kernel;
   }

   /**
    * @return the window
    */
   public JFrame getFrame()
   {
      return m_frame;
   }

   /**
    * Opens the window, sends the standard streams to it, then starts the kernel.
    *
    * @throws ServiceException if the server cannot start
    */
   public void open() throws ServiceException
   {
      m_browser = new LogBrowser();
      JTextArea stdout = new JTextArea();
      JTextArea stderr = new JTextArea();
      stdout.setEditable(false);
      stderr.setEditable(false);
      m_browser.initialize(stdout, stderr);

      m_frame = new JFrame((String)m_browser.getClientProperty("$TITLE$"));
      m_browser.addPropertyChangeListener("$TITLE$", new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent event)
         {
            m_frame.setTitle((String)event.getNewValue());
         }
      });
      m_frame.getContentPane().add(m_browser);
      m_frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      m_frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent event)
         {
            close();
         }
      });
      m_frame.setSize(800, 600);
      m_frame.setVisible(true);

      m_kernel.start();
   }

   /**
    * Stops the server, gives the standard streams back and closes the window.
    */
   public void close()
   {
      m_kernel.stop();
      m_browser.destroy();
      m_frame.dispose();
   }

   /**
    * Opens the window on the configuration file given as the only argument. The JVM ends when
    * the window is closed.
    *
    * @param args the path of the server configuration file
    * @throws Exception if the configuration path is not valid
    */
   public static void main(String[] args) throws Exception
   {
      if (args.length != 1)
      {
         System.err.println(ResourceManager.getString(CLASS, "usage",
            "usage: SwingEmbeddor <server configuration file>"));
         System.exit(2);
      }
      SwingEmbeddor embeddor = new SwingEmbeddor(new File(args[0]).toURI().toURL());
      try
      {
         embeddor.open();
      }
      catch (ServiceException e)
      {
         e.printStackTrace();
      }
      embeddor.getFrame().addWindowListener(new WindowAdapter()
      {
         public void windowClosed(WindowEvent event)
         {
            System.exit(0);
         }
      });
   }

   private ServiceKernel m_kernel;
   private LogBrowser m_browser;
   private JFrame m_frame;
}
