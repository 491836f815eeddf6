/*
 * Checks container building blocks directly, without a running server. It covers layered request
 * parameters, parsing a raw HTTP request and writing a response through byte arrays, and the
 * servlet container configuration read from XML strings with an application descriptor placed over
 * it. It also covers resource lookup in the web application class loader. Each test builds its own
 * objects and temporary files, so the tests share no state.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.as.services.servlet.ServletContainerConfigurationException;
import com.hp.mwlabs.as.services.servlet.ServletContainerConfigurationImpl;
import com.hp.mwlabs.csf.ConfigurationImpl;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.HPDeploymentDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * Rules the container rests on: parameter layers, the HTTP byte streams, and the
 * container configuration with an application's overrides.
 */
public class ContainerRulesTest
{
   /**
    * Names of all layers stay visible above an empty layer (an include without a query string).
    */
   @Test
   public void parameterLayers()
   {
      // The base layer gets a repeated name and a percent-escaped value with a plus, which decodes
      // to "AB x" (%41 is A, %42 is B, and + is a space).
      BasicParameters request = new BasicParameters();
      request.processQueryString("a=1&a=2&c=%41%42+x");
      // The middle layer gets no query string, which is the empty layer the names must still be
      // seen through.
      BasicParameters included = new BasicParameters(new BasicParameters(request));
      included.processQueryString("b=2&a=3");
      Set names = new HashSet(Collections.list(included.getParameterNames()));
      assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "a", "b", "c" })), names);
      // The map entry for c compares equal to the decoded string itself.
      assertEquals("AB x", included.getParameterMap().get("c"));
      // Values of a name list the top layer first: the include's 3, then the request's 1 and 2 in
      // query order.
      assertEquals("[3, 1, 2]", java.util.Arrays.asList(included.getParameterValues("a")).toString());
   }

   /**
    * Headers are found in any case, folded lines join, and the body ends at Content-Length.
    */
   @Test
   public void requestStream() throws Exception
   {
      // The leading blank line must be skipped before the request line, X-Long continues on a line
      // that starts with a space, and the two Accept lines differ in case and in line ending (one
      // uses a bare LF).
      HttpRequestInputStream in = new HttpRequestInputStream(new ByteArrayInputStream((
         "\r\nPOST /a?b HTTP/1.0\r\nX-Long: one\r\n two\r\nAccept: a\nACCEPT: b\r\nContent-Length: 3\r\n\r\nabcdef")
         .getBytes("ISO-8859-1")));
      assertEquals("POST", in.getMethod());
      assertEquals("/a?b", in.getRequestTarget());
      assertEquals("one two", in.getHeader("x-long"));
      assertEquals("[a, b]", Collections.list(in.getHeaders("accept")).toString());
      // Three distinct names are expected: X-Long, Accept in either case counted once, and
      // Content-Length.
      assertEquals(3, Collections.list(in.getHeaderNames()).size());
      byte[] body = new byte[10];
      // Only 3 of the 6 body bytes can be read because Content-Length is 3, and the next read
      // gives -1.
      assertEquals(3, in.read(body));
      assertEquals(-1, in.read());
      try
      {
         // A one-word request line has no target, so the constructor is expected to throw
         // IOException.
         new HttpRequestInputStream(new ByteArrayInputStream("GARBAGE\r\n\r\n".getBytes()));
         fail("a request line without a target is refused");
      }
      catch (IOException e)
      {
      }
   }

   /**
    * An uncommitted response goes out whole with its length; a reset drops the body, a
    * committed response can no longer be reset nor its buffer resized.
    */
   @Test
   public void responseStream() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      HttpResponseOutputStream out = new HttpResponseOutputStream(bytes);
      // The body and the X-A header written before reset are both expected to be gone; the status
      // set after it stays.
      out.write("dropped");
      out.setHeader("X-A", "1");
      out.reset();
      out.setStatusCode(201);
      out.write("kept");
      out.finish();
      // Nothing was committed before finish, so the whole body is still buffered and its length of
      // 4 can go out as Content-Length.
      assertEquals("HTTP/1.1 201 Created\r\nContent-Length: 4\r\nConnection: close\r\n\r\nkept", bytes.toString());

      bytes.reset();
      out = new HttpResponseOutputStream(bytes);
      // A 2-byte buffer cannot hold 3 bytes, so the write forces the headers out and commits the
      // response.
      out.setBufferSize(2);
      out.write("abc");
      assertTrue(out.areHeadersWritten());
      try
      {
         out.resetBuffer();
         fail("a committed response cannot be reset");
      }
      catch (IOException e)
      {
      }
      try
      {
         out.setBufferSize(100);
         fail("the buffer cannot change once written");
      }
      catch (IOException e)
      {
      }
      out.finish();
      // After the commit the headers are still closed by a blank line and the full body follows.
      assertTrue(bytes.toString().endsWith("Connection: close\r\n\r\nabc"));
   }

   /**
    * The container configuration: bad documents are refused; common servlets and mappings
    * without names are dropped; locale mappings match exactly; an application's hp-web.xml
    * overrides encoding, reloading and servlets by name, but not with a missing temporary
    * directory.
    */
   @Test
   public void configurationAndOverrides() throws Exception
   {
      // The three documents are refused in turn for a wrong root, a missing container-runtime, and
      // a container-runtime without a web-container.
      String[] bad = { "<other/>", "<servlet-service/>", "<servlet-service><container-runtime/></servlet-service>" };
      for (int i = 0; i < bad.length; i++)
      {
         try
         {
            configure(bad[i]);
            fail(bad[i]);
         }
         catch (ServletContainerConfigurationException e)
         {
         }
      }
      // An empty encoding is expected to mean none, the missing temporary directory to fall back
      // to java.io.tmpdir, and the nameless servlet and mapping to be dropped, leaving 2 servlets
      // and 1 mapping.
      ServletContainerConfigurationImpl container = configure("<servlet-service><container-runtime><web-container>"
         + "<servlet><servlet-name>a</servlet-name><servlet-class>A</servlet-class></servlet>"
         + "<servlet><servlet-name>b</servlet-name><servlet-class>B</servlet-class></servlet>"
         + "<servlet><servlet-class>Nameless</servlet-class></servlet>"
         + "<servlet-mapping><servlet-name>a</servlet-name><url-pattern>/a</url-pattern></servlet-mapping>"
         + "<servlet-mapping><url-pattern>/x</url-pattern></servlet-mapping>"
         + "<input-character-encoding encoding=''/><temp-directory path='/no/such/dir'/>"
         + "</web-container><single-sign-on/></container-runtime>"
         + "<locale-encoding-mapping language='en' encoding='E1'/>"
         + "<locale-encoding-mapping language='en' country='US' encoding='E2'/>"
         + "<access-provider name='users'/></servlet-service>");
      assertNull(container.getInputCharacterEncoding());
      assertFalse(container.isServletReloading());
      assertTrue(container.isSingleSignOn());
      assertEquals("users", container.getAccessProviderName());
      assertEquals(new File(System.getProperty("java.io.tmpdir")), container.getTemporaryDirectory());
      assertEquals(2, Collections.list(container.getServletDescriptors()).size());
      assertEquals(1, Collections.list(container.getServletMappings()).size());
      // en alone gives E1 and en with US gives E2, but en with GB gives null rather than E1: a
      // country is never widened to the language alone.
      assertEquals("E1", container.getLocaleEncodingMapping("en", null).getEncoding());
      assertEquals("E2", container.getLocaleEncodingMapping("en", "US").getEncoding());
      assertNull(container.getLocaleEncodingMapping("en", "GB"));

      // The file is deleted right after the configuration is built, so the descriptor must be
      // fully read in the constructor.
      File hpdd = File.createTempFile("hp-web", ".xml");
      Files.write(hpdd.toPath(), ("<web-container><input-character-encoding encoding='UTF-8'/>"
         + "<servlet-reloading enabled='true'/><temp-directory path='/no/such/dir'/>"
         + "<servlet><servlet-name>b</servlet-name><servlet-class>B2</servlet-class></servlet>"
         + "<servlet-mapping><servlet-name>b</servlet-name><url-pattern>/a</url-pattern></servlet-mapping>"
         + "</web-container>").getBytes("UTF-8"));
      WebApplicationConfiguration application = new DelegatingWebApplicationConfiguration(container,
         new HPDeploymentDescriptor(hpdd.toURI().toURL()), LogChannelFactory.getChannel());
      hpdd.delete();
      assertEquals("UTF-8", application.getInputCharacterEncoding());
      assertTrue(application.isServletReloading());
      // The application's missing temporary directory is ignored and the container's is kept.
      assertEquals(container.getTemporaryDirectory(), application.getTemporaryDirectory());
      Set classes = new HashSet();
      for (Enumeration e = application.getServletDescriptors(); e.hasMoreElements();)
         classes.add(((ServletDescriptor)e.nextElement()).getClassName());
      // Servlet b is replaced by name with class B2 and a is kept unchanged, so the set is A and
      // B2.
      assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "A", "B2" })), classes);
      // Only the first mapping is read; it is expected to be the application's mapping to b.
      assertEquals("b", ((com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping)application.getServletMappings().nextElement()).getName());
   }

   /**
    * A resource is looked up inside the application only. With reloading, a library jar that
    * cannot be reopened is skipped, and the one that holds the resource is closed again.
    */
   @Test
   public void resourceLookups() throws Exception
   {
      // secret.txt lies in the parent of the application directory, so "../secret.txt" tries to
      // reach outside the application.
      File root = Files.createTempDirectory("wacl").toFile();
      File app = new File(root, "app");
      app.mkdir();
      Files.write(new File(root, "secret.txt").toPath(), "x".getBytes());
      File[] jars = { new File(root, "gone.jar"), new File(root, "lib.jar") };
      JarFile[] libraries = new JarFile[2];
      // Both jars hold the same empty entry r.txt and are opened before gone.jar is deleted.
      for (int i = 0; i < 2; i++)
      {
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jars[i]));
         out.putNextEntry(new ZipEntry("r.txt"));
         out.close();
         libraries[i] = new JarFile(jars[i]);
      }
      WebApplicationClassLoader loader = new WebApplicationClassLoader(app, true);
      loader.setLibraries(libraries);
      assertNull(loader.getResource("../secret.txt"));
      // Once gone.jar is deleted it cannot be reopened, so the lookup has to skip it and find
      // r.txt in lib.jar.
      jars[0].delete();
      assertEquals("jar:file:" + jars[1] + "!/r.txt", String.valueOf(loader.getResource("r.txt")));
      // /proc/self/fd lists this process's open file descriptors as symbolic links; none of them
      // is expected to point at lib.jar after the lookup, and entries that cannot be read are
      // passed over.
      File[] open = new File("/proc/self/fd").listFiles();
      for (int i = 0; i < open.length; i++)
      {
         try
         {
            assertFalse(jars[1].equals(Files.readSymbolicLink(open[i].toPath()).toFile()));
         }
         catch (IOException e)
         {
         }
      }
   }

   /**
    * Parses the string with a default DOM builder and wraps the document in a ConfigurationImpl;
    * refused documents are expected to throw ServletContainerConfigurationException from the
    * constructor.
    */
   private static ServletContainerConfigurationImpl configure(String xml) throws Exception
   {
      return new ServletContainerConfigurationImpl(new ConfigurationImpl(DocumentBuilderFactory.newInstance()
         .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))), LogChannelFactory.getChannel());
   }
}
