package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.lbb.Connection;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP connection to one target. The request line is the client's method, the target URL's
 * path followed by the client's URI (<code>$URI$</code>), and the client's protocol; then come
 * the added headers and <code>Connection: close</code>, and the body. The reply is read until
 * the target closes the connection.
 */
public class HTTPConnection implements Connection
{
   public static final String CLASS = HTTPConnection.class.getName();

   /**
    * @param url the target, an <code>http</code> URL
    * @param timeout the time allowed to connect and for each read, in milliseconds (0: no limit)
    */
   public HTTPConnection(URL url, int timeout)
   {
      m_url = url;
      m_timeout = timeout;
   }

   /**
    * Connects to the target.
    *
    * @throws IOException if the target cannot be contacted
    */
   public void open() throws IOException
   {
      m_socket = new Socket();
      m_socket.connect(new InetSocketAddress(m_url.getHost(),
         m_url.getPort() < 0 ? m_url.getDefaultPort() : m_url.getPort()), m_timeout);
      m_socket.setSoTimeout(m_timeout);
   }

   public void addHeader(String name, String value)
   {
      m_names.add(name);
      m_values.add(value);
   }

   public URL getUrl()
   {
      return m_url;
   }

   public void sendRequest(RequestContext req, int contentLength, InputStream body)
      throws IOException
   {
      Object in = req.getProperty("$REQUEST_INPUT_STREAM$");
      String path = m_url.getPath();
      if (path.endsWith("/"))
         path = path.substring(0, path.length() - 1);
      StringBuffer head = new StringBuffer();
      head.append(req.getProperty("$METHOD$")).append(' ').append(path).append(req.getProperty("$URI$"));
      head.append(' ').append(in instanceof HttpRequestInputStream
         ? ((HttpRequestInputStream)in).getProtocol() : "HTTP/1.0").append("\r\n");
      for (int i = 0; i < m_names.size(); i++)
         head.append(m_names.get(i)).append(": ").append(m_values.get(i)).append("\r\n");
      head.append("Connection: close\r\n\r\n");
      OutputStream out = new BufferedOutputStream(m_socket.getOutputStream());
      out.write(head.toString().getBytes("ISO-8859-1"));
      byte[] buffer = new byte[4096];
      for (int left = contentLength; left > 0;)
      {
         int count = body.read(buffer, 0, Math.min(left, buffer.length));
         if (count < 0)
            break;
         out.write(buffer, 0, count);
         left -= count;
      }
      out.flush();
   }

   public InputStream getReply() throws IOException
   {
      return new BufferedInputStream(m_socket.getInputStream());
   }

   /**
    * Closes the connection to the target.
    */
   public void close()
   {
      try
      {
         if (m_socket != null)
            m_socket.close();
      }
      catch (IOException e)
      {
      }
   }

   private URL m_url;
   private int m_timeout;
   private Socket m_socket;
   private List m_names = new ArrayList();
   private List m_values = new ArrayList();
}
