package com.hp.mw.xtf.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspServlet;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XTF servlet and tag of the sample web application, as the shipped server serves it (in
 * place, from the project folder), on 127.0.0.1:18170.
 */
public class XTFWebTest
{
   private static ServiceKernel s_kernel;
   private static File s_config;

   @BeforeClass
   public static void start() throws Exception
   {
      String config = "<server name=\"xtf-test\"><service name=\"executor\" class=\"com.hp.mwlabs.csf.services.PooledExecutor\">"
         + "<interface>com.hp.mw.common.util.Executor</interface><executor threads=\"4\"/></service>"
         + "<service name=\"servlet-container\" class=\"com.hp.mwlabs.as.services.servlet.ServletContainerService\">"
         + "<servlet-service><http-listener host=\"127.0.0.1\" port=\"18170\"/><container-runtime><web-container>"
         + "<servlet><servlet-name>jsp</servlet-name><servlet-class>" + JspServlet.CLASS + "</servlet-class></servlet>"
         + "</web-container></container-runtime>"
         + "<web-application context-path=\"/sample\" location=\"target/webapps/sample\"/></servlet-service></service></server>";
      s_config = File.createTempFile("xtf", ".xml");
      Files.write(s_config.toPath(), config.getBytes("UTF-8"));
      s_kernel = new ServiceKernel(s_config.toURI().toURL());
      s_kernel.start();
   }

   @AfterClass
   public static void stop()
   {
      if (s_kernel != null)
         s_kernel.stop();
      s_config.delete();
   }

   /**
    * The device of the User-Agent (else of Accept) names the transformation, and the session
    * keeps it; a custom step sets the content type through the response attribute. The input is
    * namespaced, which the XSL step matches only on a namespace-aware DOM. An empty input gives
    * an empty page.
    */
   @Test
   public void servletTransformsByDevice() throws Exception
   {
      HttpURLConnection html = get("device.jsp?name=Ann", "Mozilla/5.0", null, null);
      assertEquals("text/html", html.getContentType());
      assertTrue(body(html).contains("<h1>Hello, Ann!</h1>"));
      String cookie = html.getHeaderField("Set-Cookie").split(";")[0];
      HttpURLConnection text = get("device.jsp?name=Bo", "Lynx/2.8", null, null);
      assertEquals("text/plain", text.getContentType());
      assertEquals("Hello, Bo.", body(text));
      assertEquals("Hello, Cy.", body(get("device.jsp?name=Cy", "Other", "text/plain", null)));
      assertTrue(body(get("device.jsp?name=Di", "Lynx/2.8", null, cookie)).contains("<h1>Hello, Di!</h1>"));
      HttpURLConnection empty = get("device.jsp", "Mozilla/5.0", null, null);
      assertEquals(200, empty.getResponseCode());
      assertEquals("", body(empty));
   }

   /**
    * The tag binds the output in page scope, and "" for an unknown transformation; its
    * type reaches the steps as the docType attribute.
    */
   @Test
   public void tagBindsOutput() throws Exception
   {
      HttpURLConnection page = get("xtf.jsp?name=Eve&type=text/x-greeting", null, null, null);
      assertEquals("text/x-greeting", page.getContentType());
      assertTrue(body(page).contains("<p>Transformed: Hello, Eve.</p>"));
      assertTrue(body(get("xtf.jsp?name=Eve&transformation=none", null, null, null)).contains("<p>Transformed: </p>"));
   }

   private static HttpURLConnection get(String page, String userAgent, String accept, String cookie) throws Exception
   {
      HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:18170/sample/jsp/" + page).openConnection();
      if (userAgent != null)
         connection.setRequestProperty("User-Agent", userAgent);
      if (accept != null)
         connection.setRequestProperty("Accept", accept);
      if (cookie != null)
         connection.setRequestProperty("Cookie", cookie);
      return connection;
   }

   private static String body(HttpURLConnection connection) throws Exception
   {
      InputStream in = connection.getInputStream();
      String text = new String(in.readAllBytes(), "UTF-8").trim();
      in.close();
      return text;
   }
}
