/*
 * Builds a fresh temporary webapps folder from target/webapps for each start: two copies of the
 * sample folder, the frozen one without hp-web.xml, plus a WAR zipped from the other folder. start
 * fills the server.xml template with the first free port from 18090, the single sign-on flag and
 * that folder, writes it into the folder and starts a kernel; @After stops it. Every test calls
 * start first, then sends raw HTTP/1.1 requests, each on its own socket read until close, and
 * checks the name=value lines the sample servlets print.
 */
package com.hp.mwlabs.as.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.csf.ServiceKernel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

/**
 * The servlet container as a user meets it: a kernel started on a server configuration with the
 * sample web applications (built by the package phase into target/webapps), asked over HTTP on
 * 127.0.0.1. The applications: /sample (folder, WEB-INF/classes, hp-web.xml with UTF-8 input and
 * servlet reloading), /frozen (the same without hp-web.xml), /other (a WAR whose servlets are in
 * WEB-INF/lib).
 */
public class ServletContainerTest
{
   private ServiceKernel m_kernel;
   private int m_port;
   /**
    * Fresh on each start, so classes recompiled by one test never reach another.
    */
   private File m_webapps;

   private void start(boolean singleSignOn) throws Exception
   {
      m_webapps = Files.createTempDirectory("webapps").toFile();
      File sample = new File("target/webapps/sample");
      copy(sample, new File(m_webapps, "sample"));
      copy(sample, new File(m_webapps, "frozen"));
      // Deleting hp-web.xml leaves frozen on the container's defaults, the only difference from
      // sample.
      new File(m_webapps, "frozen/WEB-INF/hp-web.xml").delete();
      ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(m_webapps, "other.war")));
      // Entry names start below the folder itself, so the WAR's root holds the contents of
      // target/webapps/other.
      zip(new File("target/webapps/other"), "", war);
      war.close();
      for (m_port = 18090; m_port < 18100; m_port++)
      {
         try
         {
            new ServerSocket(m_port, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
            break;
         }
         catch (java.io.IOException e)
         {
         }
      }
      String config = new String(read(getClass().getResourceAsStream("server.xml")), "UTF-8")
         .replace("@PORT@", String.valueOf(m_port)).replace("@SSO@", String.valueOf(singleSignOn))
         .replace("@WEBAPPS@", m_webapps.getAbsolutePath());
      // The configuration is written inside the temporary folder after all three substitutions,
      // and the kernel reads it by URL.
      File file = new File(m_webapps, "server.xml");
      Files.write(file.toPath(), config.getBytes("UTF-8"));
      m_kernel = new ServiceKernel(file.toURI().toURL());
      m_kernel.start();
   }

   @After
   public void stop()
   {
      if (m_kernel != null)
         m_kernel.stop();
   }

   /**
    * Method, paths, query and form parameters, headers, cookies and the response
    * controls reach the servlet and come back; mappings exact, prefix, extension and default.
    */
   @Test
   public void requestsReachServlets() throws Exception
   {
      start(false);
      // x appears twice and y is %41+b, checking multi-valued parameters and that percent and plus
      // decoding give "A b" while queryString stays raw.
      String[] reply = request("GET /sample/echo/a/b?x=1&x=2&y=%41+b HTTP/1.1", "X-Number: 42\r\n"
         + "If-Modified-Since: Sun, 06 Nov 1994 08:49:37 GMT\r\nCookie: Version=1; c1=v1; c2=\"v 2\"\r\n", null);
      assertEquals("HTTP/1.1 200 OK", reply[0]);
      assertTrue(reply[1].contains("Content-Type: text/plain; charset=UTF-8"));
      assertTrue(reply[1].contains("X-Servlet: echo"));
      assertTrue(reply[2], reply[2].contains("requestURI=/sample/echo/a/b\n"));
      assertTrue(reply[2].contains("requestURL=http://127.0.0.1:" + m_port + "/sample/echo/a/b\n"));
      assertTrue(reply[2].contains("contextPath=/sample\nservletPath=/echo\npathInfo=/a/b\nqueryString=x=1&x=2&y=%41+b\n"));
      assertTrue(reply[2].contains("param.x=[1, 2]\nparam.y=[A b]\n"));
      // getDateHeader must turn the If-Modified-Since value into epoch milliseconds.
      assertTrue(reply[2].contains("intHeader.X-Number=42\ndateHeader.If-Modified-Since=784111777000\n"));
      assertTrue(reply[2].contains("cookie.c1=v1\ncookie.c2=\"v 2\"\n"));
      // Version=1 in the Cookie header is an attribute, not a cookie, so it must not be listed.
      assertFalse(reply[2].contains("Version"));

      // q comes from both query and body: query values come first in param.q, and the body's
      // percent-encoded UTF-8 must decode to ö.
      reply = request("POST /sample/x.echo?q=1 HTTP/1.1", "Content-Type: application/x-www-form-urlencoded\r\n", "q=2&name=J%C3%B6rg");
      assertTrue(reply[2], reply[2].contains("servletPath=/x.echo\npathInfo=null\n"));
      assertTrue(reply[2].contains("param.name=[J\u00f6rg]\nparam.q=[1, 2]\n"));
      // Both /sample/ and /sample without the slash reach the default mapping with servletPath
      // "/".
      assertTrue(request("GET /sample/ HTTP/1.1", "", null)[2].contains("servletPath=/\n"));
      assertTrue(request("GET /sample HTTP/1.1", "", null)[2].contains("servletPath=/\n"));

      // Accept-Language gives fr-CA a higher quality than de, which the servlet reports as the
      // request locale; the locale query sets the reply's charset and language.
      reply = request("GET /sample/echo?locale=fr_FR&status=202&reset=1 HTTP/1.1", "Accept-Language: de;q=0.5, fr-CA\r\n", null);
      // Only the first 13 characters, "HTTP/1.1 202 " with its trailing space, are compared, so
      // the reason phrase may differ.
      assertEquals("HTTP/1.1 202 Accepted".substring(0, 13), reply[0].substring(0, 13));
      assertTrue(reply[1], reply[1].contains("Content-Type: text/plain; charset=ISO-8859-15"));
      assertTrue(reply[1].contains("Content-Language: fr"));
      assertTrue(reply[2].contains("locale=fr_CA\n"));
      assertFalse(reply[2].contains("dropped"));
      reply = request("GET /sample/echo?stream=1&flush=1 HTTP/1.1", "", null);
      assertTrue(reply[2].contains("bufferSize=8192\n"));
      // With a 16-byte buffer and a flush the reply is committed early, and it carries no
      // Content-Length header.
      reply = request("GET /sample/echo?flush=1&buffer=16 HTTP/1.1", "", null);
      assertTrue(reply[2], reply[2].endsWith("committed=true\n"));
      assertFalse(reply[1].contains("Content-Length"));
      // The forward target's query is percent-encoded inside forward=; after forwarding, the
      // target's p=2 comes before the body's p=1, and URI and paths are the target's.
      reply = request("POST /sample/echo/a?forward=/x.echo%3Fp%3D2%26q%3D3 HTTP/1.1", "Content-Type: application/x-www-form-urlencoded\r\n", "p=1");
      assertTrue(reply[2], reply[2].contains("requestURI=/sample/x.echo\n"));
      assertTrue(reply[2].contains("servletPath=/x.echo\npathInfo=null\nqueryString=p=2&q=3\n"));
      assertTrue(reply[2].contains("param.p=[2, 1]\n"));
      // An include of ../session keeps the including servlet's paths and still creates a session.
      reply = request("GET /sample/echo/a?x=1&include=../session%3Fcreate%3D1 HTTP/1.1", "", null);
      assertTrue(reply[2], reply[2].contains("servletPath=/echo\npathInfo=/a\n"));
      assertTrue(reply[2].contains("new=true\n"));
      assertEquals("HTTP/1.1 404 Not Found", request("GET /nowhere/echo HTTP/1.1", "", null)[0]);
      // /other/echo gives 404 like an unknown context, so the WAR application maps no echo path.
      assertEquals("HTTP/1.1 404 Not Found", request("GET /other/echo HTTP/1.1", "", null)[0]);
   }

   /**
    * A session is created with a cookie, found again by cookie or URL, ends when it
    * expires or is invalidated; with single sign-on two applications share the parent session.
    */
   @Test
   public void sessions() throws Exception
   {
      start(false);
      String[] reply = request("GET /sample/session?create=1 HTTP/1.1", "", null);
      // value reads the new session id from the session= line.
      String id = value(reply[2], "session");
      assertTrue(reply[1], reply[1].contains("Set-Cookie: JSESSIONID=" + id + "; Path=/"));
      assertTrue(reply[2].contains("requestedSessionIdValid=false\n"));
      assertTrue(reply[2].contains("new=true\nvisits=1\nmaxInactiveInterval=1800\n"));
      // maxIdle=1 lowers the timeout to one second, so the 1300 ms sleep below outlives the
      // session and the old cookie then finds none.
      reply = request("GET /sample/session?maxIdle=1 HTTP/1.1", "Cookie: JSESSIONID=" + id + "\r\n", null);
      assertTrue(reply[2], reply[2].contains("requestedSessionIdValid=true\nfromCookie=true\nfromURL=false\nsession=" + id + "\nnew=false\nvisits=2\n"));
      Thread.sleep(1300);
      reply = request("GET /sample/session HTTP/1.1", "Cookie: JSESSIONID=" + id + "\r\n", null);
      assertTrue(reply[2], reply[2].contains("requestedSessionIdValid=false\nfromCookie=true\nfromURL=false\nsession=null\n"));

      id = value(request("GET /sample/session?create=1 HTTP/1.1", "", null)[2], "session");
      // The id travels as the ;jsessionid path parameter instead of a cookie, and encodeURL
      // repeats it since no cookie came in.
      reply = request("GET /sample/session;jsessionid=" + id + "?invalidate=1 HTTP/1.1", "", null);
      assertTrue(reply[2], reply[2].contains("fromCookie=false\nfromURL=true\nsession=" + id + "\n"));
      assertTrue(reply[2].contains("encodedURL=/sample/session;jsessionid=" + id + "\n"));
      reply = request("GET /sample/session;jsessionid=" + id + " HTTP/1.1", "", null);
      assertTrue(reply[2], reply[2].contains("requestedSessionIdValid=false\nfromCookie=false\nfromURL=true\nsession=null\n"));
      // a regular session belongs to one application
      reply = request("GET /other/session HTTP/1.1", "Cookie: JSESSIONID=" + id + "\r\n", null);
      assertTrue(reply[2].contains("session=null"));
      // Stopping here lets the test start a second kernel; the @After stop then stops only that
      // one.
      stop();

      start(true);
      reply = request("GET /sample/whoami HTTP/1.1", "Authorization: Basic " + basic("alice:wonderland") + "\r\n", null);
      // 11 is the length of "JSESSIONID="; the value runs to "; Path=/". With single sign-on this
      // cookie names the parent session shared by both applications.
      String parent = reply[1].substring(reply[1].indexOf("JSESSIONID=") + 11, reply[1].indexOf("; Path=/"));
      String cookie = "Cookie: JSESSIONID=" + parent + "\r\n";
      reply = request("GET /other/whoami HTTP/1.1", cookie, null);
      // other sees alice although this request carries no credentials, only the parent cookie;
      // authType is null there.
      assertTrue(reply[2], reply[2].contains("authType=null\nremoteUser=alice\n"));
      reply = request("GET /other/session HTTP/1.1", cookie, null);
      // visits count per application: 1 in other, then 1 in sample, then 2 in other.
      assertTrue(reply[2], reply[2].contains("requestedSessionIdValid=true\nfromCookie=true\nfromURL=false\nsession=" + parent + "\nnew=false\nvisits=1\n"));
      assertTrue(request("GET /sample/session HTTP/1.1", cookie, null)[2].contains("session=" + parent + "\nnew=false\nvisits=1\n"));
      assertTrue(request("GET /other/session HTTP/1.1", cookie, null)[2].contains("new=false\nvisits=2\n"));
   }

   /**
    * Servlets load from WEB-INF/classes and from WEB-INF/lib jars; with reloading (the
    * sample's hp-web.xml) a changed class answers on the next request, without it (frozen) the
    * old class stays.
    */
   @Test
   public void classLoadingAndReloading() throws Exception
   {
      start(false);
      // Any servlet answering in /other is loaded from the WAR's WEB-INF/lib.
      assertTrue(request("GET /other/session?create=1 HTTP/1.1", "", null)[2].contains("visits=1"));
      assertTrue(request("GET /sample/version HTTP/1.1", "", null)[2].contains("version=1\n"));
      assertTrue(request("GET /frozen/version HTTP/1.1", "", null)[2].contains("version=1\n"));
      // Both copies get a recompiled VersionServlet printing version=2; only sample, which keeps
      // hp-web.xml, must pick it up.
      recompileVersionServlet(new File(m_webapps, "sample/WEB-INF/classes"));
      recompileVersionServlet(new File(m_webapps, "frozen/WEB-INF/classes"));
      assertTrue(request("GET /sample/version HTTP/1.1", "", null)[2].contains("version=2\n"));
      assertTrue(request("GET /frozen/version HTTP/1.1", "", null)[2].contains("version=1\n"));
   }

   /**
    * The container's settings and the application's hp-web.xml overrides are those the
    * running applications use: POST body encoding, temporary directory, common servlets.
    */
   @Test
   public void configurationAndOverrides() throws Exception
   {
      start(false);
      String body = "name=J%C3%B6rg";
      String type = "Content-Type: application/x-www-form-urlencoded\r\n";
      assertTrue(request("POST /sample/info/x HTTP/1.1", type, body)[2].contains("servlet=info\n"));
      // Without a charset in the request, sample decodes the form as UTF-8 (ö) while other shows
      // the two UTF-8 bytes as separate ISO-8859-1 characters.
      assertTrue(request("POST /sample/info/x HTTP/1.1", type, body)[2].contains("param.name=[J\u00f6rg]\n"));
      String[] reply = request("POST /other/info/x HTTP/1.1", type, body);
      assertTrue(reply[2], reply[2].contains("param.name=[J\u00c3\u00b6rg]\n"));
      // An explicit charset in Content-Type wins in other too.
      reply = request("POST /other/info/x HTTP/1.1", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n", body);
      assertTrue(reply[2], reply[2].contains("characterEncoding=UTF-8\n"));
      assertTrue(reply[2].contains("param.name=[J\u00f6rg]\n"));
      // Kept for the tempdir check below: other's temporary directory is hpas-other in
      // java.io.tmpdir, while sample's is target/hpas-sample.
      reply = request("POST /other/info/x HTTP/1.1", type, body);
      assertTrue(request("GET /sample/echo HTTP/1.1", "", null)[2].contains("tempdir=target" + File.separator + "hpas-sample\n"));
      assertTrue(reply[2].contains("tempdir=" + new File(System.getProperty("java.io.tmpdir"), "hpas-other") + "\n"));
   }

   /**
    * Basic credentials are checked by the configured access provider; the servlet sees
    * the user, the auth type and the roles, through its security-role-ref links.
    */
   @Test
   public void usersAndRoles() throws Exception
   {
      start(false);
      // alice must be in boss and staff but not admin in sample, while in other boss is false and
      // manager true, so each application resolves the same names through its own links.
      String[] reply = request("GET /sample/whoami?role=boss&role=staff&role=admin HTTP/1.1",
         "Authorization: Basic " + basic("alice:wonderland") + "\r\n", null);
      assertTrue(reply[2], reply[2].contains("authType=BASIC\nremoteUser=alice\nuserPrincipal=alice\ninRole.boss=true\ninRole.staff=true\ninRole.admin=false\n"));
      reply = request("GET /other/whoami?role=boss&role=manager HTTP/1.1", "Authorization: Basic " + basic("alice:wonderland") + "\r\n", null);
      assertTrue(reply[2], reply[2].contains("inRole.boss=false\ninRole.manager=true\n"));
      // A wrong password gives 401 with the Basic challenge for the test-users realm.
      reply = request("GET /sample/whoami HTTP/1.1", "Authorization: Basic " + basic("alice:nope") + "\r\n", null);
      assertEquals("HTTP/1.1 401 Unauthorized", reply[0]);
      assertTrue(reply[1].contains("WWW-Authenticate: Basic realm=\"test-users\""));
      // A request without credentials is still served: the servlet sees no user, no auth type and
      // no roles.
      reply = request("GET /sample/whoami?role=staff HTTP/1.1", "", null);
      assertTrue(reply[2].contains("authType=null\nremoteUser=null\nuserPrincipal=null\ninRole.staff=false\n"));
   }

   /**
    * Sends one request; returns the status line, the headers and the body (UTF-8).
    */
   private String[] request(String line, String headers, String body) throws Exception
   {
      Socket socket = new Socket("127.0.0.1", m_port);
      OutputStream out = socket.getOutputStream();
      byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
      // Host is always added, and Content-Length only when there is a body, counting its UTF-8
      // bytes rather than characters; the head itself is ISO-8859-1.
      out.write((line + "\r\nHost: 127.0.0.1:" + m_port + "\r\n" + headers
         + (body != null ? "Content-Length: " + bytes.length + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
      out.write(bytes);
      out.flush();
      // Reads until the server closes the connection, then decodes the whole reply as UTF-8.
      String response = new String(read(socket.getInputStream()), "UTF-8");
      socket.close();
      // Index 1 holds the status line and headers, everything before the blank line; index 2 the
      // body after it.
      int end = response.indexOf("\r\n\r\n");
      return new String[] { response.substring(0, response.indexOf("\r\n")), response.substring(0, end),
         response.substring(end + 4) };
   }

   private static String value(String text, String name)
   {
      // The + 2 skips the leading newline and the '='; for "session" the value starts right after
      // "\nsession=" and ends at the next newline, so the name must not be on the first line.
      int start = text.indexOf("\n" + name + "=") + name.length() + 2;
      return text.substring(start, text.indexOf('\n', start));
   }

   private static String basic(String credentials)
   {
      // getBytes uses the platform default charset; the credentials in these tests are ASCII.
      return Base64.getEncoder().encodeToString(credentials.getBytes());
   }

   private static void recompileVersionServlet(File classes) throws Exception
   {
      // The changed source goes into the application's src folder, two levels above
      // WEB-INF/classes, copied from samples with version=1 replaced by version=2.
      File source = new File(classes.getParentFile().getParentFile(), "src/com/hp/mwlabs/samples/VersionServlet.java");
      source.getParentFile().mkdirs();
      String text = new String(Files.readAllBytes(new File("samples/src/com/hp/mwlabs/samples/VersionServlet.java").toPath()), "UTF-8");
      Files.write(source.toPath(), text.replace("version=1", "version=2").getBytes("UTF-8"));
      // The servlet API's location is found through HttpServlet's code source, so javac compiles
      // against the same API the tests run with.
      String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      // The compiler returns 0 on success and writes the class straight into WEB-INF/classes.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", classes.getPath(), source.getPath()));
      File compiled = new File(classes, "com/hp/mwlabs/samples/VersionServlet.class");
      // The timestamp is set 2 s ahead so the new class file is later than the one the container
      // loaded.
      compiled.setLastModified(System.currentTimeMillis() + 2000);
   }

   private static byte[] read(InputStream in) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
         bytes.write(buffer, 0, n);
      // Closes the stream, which also closes the FileInputStream that zip passes in.
      in.close();
      return bytes.toByteArray();
   }

   /**
    * Copies a file or a folder tree, replacing what is there.
    */
   public static void copy(File from, File to) throws Exception
   {
      // Folders are created and walked recursively; files replace any existing copy.
      if (from.isDirectory())
      {
         to.mkdirs();
         String[] names = from.list();
         for (int i = 0; i < names.length; i++)
            copy(new File(from, names[i]), new File(to, names[i]));
      }
      else
         Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }

   private static void zip(File from, String name, ZipOutputStream out) throws Exception
   {
      if (from.isDirectory())
      {
         String[] names = from.list();
         for (int i = 0; i < names.length; i++)
            zip(new File(from, names[i]), name + (name.length() > 0 ? "/" : "") + names[i], out);
         return;
      }
      // Folders get no entries of their own; only files are written.
      out.putNextEntry(new ZipEntry(name));
      out.write(read(new FileInputStream(from)));
      out.closeEntry();
   }
}
