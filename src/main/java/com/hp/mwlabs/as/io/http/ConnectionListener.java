package com.hp.mwlabs.as.io.http;

import com.hp.mw.common.util.BasicExecutionContext;
import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.servlet.BasicContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on a host and port, on a daemon thread, until it is closed. The kernel's
 * executor serves each connection: it reads one request, has a {@link Handler} answer it, and
 * closes the connection.
 */
public class ConnectionListener
{
   public static final String CLASS = ConnectionListener.class.getName();

   /**
    * What answers the requests of a listener.
    */
   public interface Handler
   {
      /**
       * Answers one request.
       *
       * @param request holds <code>$SOCKET$</code> and, unless the request could not be read,
       *        <code>$REQUEST_INPUT_STREAM$</code>
       * @param response holds <code>$RESPONSE_OUTPUT_STREAM$</code>
       * @throws IOException if the connection fails
       */
      public void handle(BasicContext request, BasicContext response) throws IOException;
   }

   /**
    * Opens the listener and starts accepting.
    *
    * @param name the name of the accepting thread, before the port
    * @param host the address to listen on
    * @param port the port, 0 for any free one
    * @param executor what runs the handler for each connection
    * @param handler what serves each connection
    * @param logger where accept and executor failures go
    * @throws IOException if the port cannot be opened
    */
   public ConnectionListener(String name, String host, int port, Executor executor,
      Handler handler, Logger logger) throws IOException
   {
      m_serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
      m_executor = executor;
      m_handler = handler;
      m_logger = logger;
      Thread acceptor = new Thread(name + "-" + port)
      {
         public void run()
         {
            accept();
         }
      };
      acceptor.setDaemon(true);
      acceptor.start();
   }

   /**
    * @return the port the listener accepts on
    */
   public int getPort()
   {
      return m_serverSocket.getLocalPort();
   }

   /**
    * Stops accepting and frees the port.
    */
   public void close()
   {
      try
      {
         m_serverSocket.close();
      }
      catch (IOException e)
      {
         m_logger.warn("cannotClose", e);
      }
   }

   /**
    * Closes a connection, ignoring a failure.
    *
    * @param socket the connection
    */
   public static void closeQuietly(Socket socket)
   {
      try
      {
         socket.close();
      }
      catch (IOException e)
      {
      }
   }

   private void accept()
   {
      while (!m_serverSocket.isClosed())
      {
         final Socket socket;
         try
         {
            socket = m_serverSocket.accept();
         }
         catch (IOException e)
         {
            if (!m_serverSocket.isClosed())
               m_logger.warn("acceptFailed", e);
            continue;
         }
         try
         {
            m_executor.execute(new Executable()
            {
               public void execute()
               {
                  serve(socket);
               }
            }, new BasicExecutionContext());
         }
         catch (ExecutionException e)
         {
            m_logger.warn("cannotExecute", e);
            closeQuietly(socket);
         }
      }
   }

   /**
    * Reads one request from a connection, has the handler answer it, and closes the connection.
    */
   private void serve(Socket socket)
   {
      try
      {
         HttpResponseOutputStream out = new HttpResponseOutputStream(
            new BufferedOutputStream(socket.getOutputStream()));
         BasicContext request = new BasicContext();
         BasicContext response = new BasicContext();
         request.setProperty("$SOCKET$", socket);
         response.setProperty("$RESPONSE_OUTPUT_STREAM$", out);
         HttpRequestInputStream in = null;
         try
         {
            in = new HttpRequestInputStream(new BufferedInputStream(socket.getInputStream()));
            request.setProperty("$REQUEST_INPUT_STREAM$", in);
         }
         catch (IOException e)
         {
            m_logger.debug("connectionFailed", e);
         }
         m_handler.handle(request, response);
         out.finish();
         // The body the handler left unread is read off, so that closing does not reset the
         // connection before the client has read the response.
         byte[] rest = new byte[4096];
         while (in != null && in.read(rest) >= 0)
            ;
      }
      catch (IOException e)
      {
         m_logger.debug("connectionFailed", e);
      }
      finally
      {
         closeQuietly(socket);
      }
   }

   private ServerSocket m_serverSocket;
   private Executor m_executor;
   private Handler m_handler;
   private Logger m_logger;
}
