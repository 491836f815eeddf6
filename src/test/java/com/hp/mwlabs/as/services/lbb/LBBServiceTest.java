/*
 * Runs a kernel from the packaged lbb-server.xml and talks raw HTTP to the front on 18122. Before
 * the kernel starts, the @NOTFOUND@ placeholder is replaced by the URL of notfound.html. A daemon
 * thread plays the recording target on 18123: it stores the last request it read in m_recorded and
 * answers with a fixed reply, so tests can see exactly what the front forwarded. Each request
 * helper opens one socket, writes head and body, and reads until the peer closes. Setup waits
 * until the three ports can be bound, and teardown stops the kernel before closing the recorder.
 */
package com.hp.mwlabs.as.services.lbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.csf.ServiceKernel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The load-balancing front as a user meets it: a kernel with a servlet container (127.0.0.1:18121,
 * the sample web application) and the front (127.0.0.1:18122), whose /sample application has
 * the servlet container and a recording target of this test (18123) as targets; /down names a
 * port where nothing listens, /broken no http URL.
 */
public class LBBServiceTest
{
   private ServiceKernel m_kernel;
   private ServerSocket m_recorder;
   /**
    * Written by the recorder thread and read by the test thread, hence volatile; tests set it to
    * null before a request so a stale value cannot satisfy an assertion.
    */
   private volatile String m_recorded;

   @Before
   public void start() throws Exception
   {
      // the listeners of the test before may still be closing
      bind(18121).close();
      bind(18122).close();
      // 18123 stays bound for the whole test; the recorder thread accepts on it until stop closes
      // it.
      m_recorder = bind(18123);
      Thread recorder = new Thread()
      {
         public void run()
         {
            record();
         }
      };
      // A daemon thread, so a recorder blocked in accept never keeps the JVM alive.
      recorder.setDaemon(true);
      recorder.start();
      // The kernel takes a URL, so the substituted text is written to a temporary file that is
      // deleted when the JVM exits.
      String config = new String(read(getClass().getResourceAsStream("lbb-server.xml")), "UTF-8")
         .replace("@NOTFOUND@", getClass().getResource("notfound.html").toString());
      File file = File.createTempFile("lbb-server", ".xml");
      file.deleteOnExit();
      Files.write(file.toPath(), config.getBytes("UTF-8"));
      m_kernel = new ServiceKernel(file.toURI().toURL());
      m_kernel.start();
   }

   @After
   public void stop() throws Exception
   {
      // m_kernel is null when failurePages has already stopped it, or when setup failed before it
      // was assigned.
      if (m_kernel != null)
         m_kernel.stop();
      if (m_recorder != null)
         m_recorder.close();
   }

   /**
    * A request goes by context path to a target with the CGI-style and HPLBB headers and
    * its body; the reply comes back byte for byte.
    */
   @Test
   public void forwardsToTargets() throws Exception
   {
      String head = "GET /sample/echo/a?x=1 HTTP/1.1\r\nHost: 127.0.0.1:18122\r\n";
      byte[] viaFront = request(18122, head + "\r\n", null);
      // The same request sent straight to the container, with the HPLBB header the front adds,
      // must give identical bytes, so the front relays the reply unchanged.
      byte[] direct = request(18121, head + "HPLBB: url=http://127.0.0.1:18121;qos=0\r\n\r\n", null);
      assertArrayEquals(direct, viaFront);
      String reply = new String(viaFront, "ISO-8859-1");
      assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
      // requestURL carries 18122, taken from the Host header, not the container's own port 18121.
      assertTrue(reply.contains("requestURL=http://127.0.0.1:18122/sample/echo/a\n"));

      // the second target in turn: the recorder
      reply = text(18122, "POST /sample/form?q=1 HTTP/1.1\r\nHost: 127.0.0.1:18122\r\nX-Client: yes\r\n"
         + "Connection: keep-alive\r\nContent-Length: 7\r\n\r\n", "a=1&b=2");
      // The recorder's fixed reply arrives unchanged through the front.
      assertEquals("HTTP/1.1 200 OK\r\nX-Target: recorder\r\n\r\nrecorded", reply);
      // Fragments of the forwarded request: the original request line, CGI-style headers derived
      // from it (PATH_INFO keeps the query), the HPLBB headers naming the recorder with QOS 0, the
      // client's own header, and Connection rewritten to close before the untouched body.
      String[] expected = { "POST /sample/form?q=1 HTTP/1.1\r\n", "SERVER_PROTOCOL: HTTP/1.1\r\n",
         "PATH_INFO: /sample/form?q=1\r\n", "REQUEST_METHOD: POST\r\n", "SERVER_PORT: 18122\r\n",
         "HPLBB: url=http://127.0.0.1:18123;qos=0\r\n", "HPLBB_CONTEXT_PATH: /sample\r\n",
         "HPLBB_QOS: 0\r\n", "REMOTE_ADDR: 127.0.0.1\r\n", "X-Client: yes\r\n",
         "Connection: close\r\n\r\na=1&b=2" };
      for (int i = 0; i < expected.length; i++)
         assertTrue(m_recorded, m_recorded.contains(expected[i]));
      // The client's keep-alive must not appear anywhere in the forwarded request.
      assertFalse(m_recorded.contains("keep-alive"));
   }

   /**
    * A new user gets the HPLBB cookie from its target and stays there; a cookie or URI
    * token naming a target sends the request there with its QOS.
    */
   @Test
   public void sessionAffinityAndQos() throws Exception
   {
      String reply = text(18122, "GET /sample/echo HTTP/1.1\r\n\r\n", null);
      // 18 is the length of "Set-Cookie: HPLBB=", so start is the first character of the value,
      // which runs to the next ';'.
      int start = reply.indexOf("Set-Cookie: HPLBB=") + 18;
      String cookie = reply.substring(start, reply.indexOf(';', start));
      assertEquals("url=http://127.0.0.1:18121;qos=0", new String(Base64.getDecoder().decode(cookie), "ISO-8859-1"));
      for (int i = 0; i < 3; i++)
      {
         // An unrelated cookie before HPLBB checks that the front picks its own cookie out of a
         // list.
         reply = text(18122, "GET /sample/echo HTTP/1.1\r\nCookie: theme=dark; HPLBB=" + cookie + "\r\n\r\n", null);
         // The recorder never answers with servlet=echo, so each of the three requests reached the
         // container.
         assertTrue(reply, reply.contains("servlet=echo\n"));
      }

      // A hand-made token naming the recorder with QOS 7; sending it twice checks that the choice
      // does not alternate between targets.
      String token = Base64.getEncoder().encodeToString("url=http://127.0.0.1:18123;qos=7".getBytes("ISO-8859-1"));
      for (int i = 0; i < 2; i++)
      {
         m_recorded = null;
         assertTrue(text(18122, "GET /sample/echo HTTP/1.1\r\nCookie: HPLBB=" + token + "\r\n\r\n", null).endsWith("recorded"));
         assertTrue(m_recorded, m_recorded.contains("HPLBB: url=http://127.0.0.1:18123;qos=7\r\nHPLBB_CONTEXT_PATH: /sample\r\nHPLBB_QOS: 7\r\n"));
      }
      // The same kind of token, now as the hplbb query parameter instead of a cookie; QOS 3 shows
      // the value is read from the token.
      token = Base64.getEncoder().encodeToString("url=http://127.0.0.1:18123;qos=3".getBytes("ISO-8859-1"));
      for (int i = 0; i < 2; i++)
      {
         m_recorded = null;
         assertTrue(text(18122, "GET /sample/echo?hplbb=" + token + " HTTP/1.1\r\n\r\n", null).endsWith("recorded"));
         assertTrue(m_recorded, m_recorded.contains("HPLBB_QOS: 3\r\n"));
      }
   }

   /**
    * Failures are answered with their code and the page of the front's properties; the
    * adapter's MBean is in the server's agent while the front runs.
    */
   @Test
   public void failurePages() throws Exception
   {
      // The body differs by case: a fixed text for /down and for the request line without a URI,
      // the notfound.html page for 404, and the reason phrase itself for /broken.
      assertEquals("HTTP/1.1 503 LBB failure message code is 503.\r\nConnection: close\r\n\r\ntarget down",
         text(18122, "GET /down/x HTTP/1.1\r\n\r\n", null));
      assertEquals("HTTP/1.1 404 LBB failure message code is 404.\r\nConnection: close\r\n\r\n"
         + "<html><body>\r\nNothing here.\r\n</body></html>\r\n", text(18122, "GET /nowhere HTTP/1.1\r\n\r\n", null));
      assertEquals("HTTP/1.1 504 LBB failure message code is 504.\r\nConnection: close\r\n\r\n"
         + "LBB failure message code is 504.", text(18122, "GET /broken/x HTTP/1.1\r\n\r\n", null));
      assertEquals("HTTP/1.1 502 LBB failure message code is 502.\r\nConnection: close\r\n\r\nno URI",
         text(18122, "GET\r\n\r\n", null));
      // OPTIONS * lands on 502 as well.
      assertTrue(text(18122, "OPTIONS * HTTP/1.1\r\n\r\n", null).startsWith("HTTP/1.1 502 "));

      // While the kernel runs, the adapter's MBean must be in the platform server with the
      // configured read buffer size, and gone once the kernel stops.
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName("lbb-test:type=LBBAdapter,name=test-front,adapter=http");
      assertEquals(Integer.valueOf(512), server.getAttribute(name, "ReadBufferSize"));
      m_kernel.stop();
      // Nulling m_kernel keeps the @After method from stopping it a second time.
      m_kernel = null;
      assertFalse(server.isRegistered(name));
   }

   /**
    * The recording target: keeps each request's bytes and answers with a fixed reply.
    */
   private void record()
   {
      while (!m_recorder.isClosed())
      {
         // Any failure, including accept throwing once stop closes the socket, falls through to
         // the isClosed check and ends or continues the loop.
         try
         {
            Socket socket = m_recorder.accept();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            String text = "";
            int length = -1;
            // length stays -1 until the blank line is seen, so the loop cannot stop early; then it
            // reads the body. Example: a 100-byte head ending in the blank line with
            // Content-Length: 7 stops at 107 bytes.
            while (length < 0 || bytes.size() < text.indexOf("\r\n\r\n") + 4 + length)
            {
               int b = in.read();
               // End of stream ends reading early, keeping what arrived.
               if (b < 0)
                  break;
               bytes.write(b);
               text = bytes.toString("ISO-8859-1");
               if (length < 0 && text.endsWith("\r\n\r\n"))
                  length = text.indexOf("Content-Length: ") < 0 ? 0
                     : Integer.parseInt(text.substring(text.indexOf("Content-Length: ") + 16, text.indexOf('\r', text.indexOf("Content-Length: "))));
            }
            // Set only after the whole request is read and before the reply, so a test that has
            // its reply sees the full request.
            m_recorded = text;
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nX-Target: recorder\r\n\r\nrecorded".getBytes("ISO-8859-1"));
            // The reply has no Content-Length, so closing the socket marks its end.
            socket.close();
         }
         catch (Exception e)
         {
         }
      }
   }

   private static ServerSocket bind(int port) throws Exception
   {
      // Retries on BindException every 20 ms and rethrows after 101 attempts, about 2 s, since a
      // previous test's listener may still hold the port.
      for (int i = 0; ; i++)
      {
         try
         {
            return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
         }
         catch (java.net.BindException e)
         {
            if (i == 100)
               throw e;
            Thread.sleep(20);
         }
      }
   }

   private static String text(int port, String head, String body) throws Exception
   {
      return new String(request(port, head, body), "ISO-8859-1");
   }

   private static byte[] request(int port, String head, String body) throws Exception
   {
      Socket socket = new Socket("127.0.0.1", port);
      // A 10-second read timeout turns a connection that never closes into a failure instead of a
      // hang.
      socket.setSoTimeout(10000);
      OutputStream out = socket.getOutputStream();
      out.write((head + (body != null ? body : "")).getBytes("ISO-8859-1"));
      out.flush();
      // Reads until the peer closes, so every reply must end its connection.
      byte[] reply = read(socket.getInputStream());
      socket.close();
      return reply;
   }

   private static byte[] read(InputStream in) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
         out.write(buffer, 0, count);
      return out.toByteArray();
   }
}
