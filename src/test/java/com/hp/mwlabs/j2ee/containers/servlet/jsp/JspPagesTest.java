package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.services.servlet.ServletContainerTest;
import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * JSP pages as a user meets them: a kernel started on a server configuration with a copy of the
 * sample web application (its pages under /jsp), pages asked for over HTTP on 127.0.0.1; pages
 * the tests write go beside them. The JSP servlet checks pages on every request.
 */
public class JspPagesTest
{
   private static ServiceKernel s_kernel;
   private static int s_port;
   private static File s_root;
   private static File s_pages;

   @BeforeClass
   public static void start() throws Exception
   {
      s_root = Files.createTempDirectory("jsp").toFile();
      File sample = new File(s_root, "sample");
      ServletContainerTest.copy(new File("target/webapps/sample"), sample);
      // Its hp-web.xml would put the work directory under target.
      new File(sample, "WEB-INF/hp-web.xml").delete();
      new File(s_root, "work").mkdirs();
      s_pages = new File(sample, "jsp");
      for (s_port = 18110; s_port < 18119; s_port++)
      {
         try
         {
            new ServerSocket(s_port, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
            break;
         }
         catch (java.io.IOException e)
         {
         }
      }
      String config = "<server name=\"jsp-test\"><service name=\"executor\" class=\"com.hp.mwlabs.csf.services.PooledExecutor\">"
         + "<interface>com.hp.mw.common.util.Executor</interface><executor threads=\"4\"/></service>"
         + "<service name=\"servlet-container\" class=\"com.hp.mwlabs.as.services.servlet.ServletContainerService\">"
         + "<servlet-service><http-listener host=\"127.0.0.1\" port=\"" + s_port + "\"/>"
         + "<container-runtime><web-container><temp-directory path=\"" + new File(s_root, "work") + "\"/>"
         + "<servlet><servlet-name>jsp</servlet-name><servlet-class>" + JspServlet.CLASS + "</servlet-class>"
         + "<init-param><param-name>com.hp.servlet.jsp.recompile.check.mode</param-name><param-value>synchronous</param-value></init-param>"
         + "</servlet></web-container></container-runtime>"
         + "<web-application context-path=\"/sample\" location=\"" + sample + "\"/></servlet-service></service></server>";
      File file = new File(s_root, "server.xml");
      Files.write(file.toPath(), config.getBytes("UTF-8"));
      s_kernel = new ServiceKernel(file.toURI().toURL());
      s_kernel.start();
   }

   @AfterClass
   public static void stop()
   {
      if (s_kernel != null)
         s_kernel.stop();
      delete(s_root);
   }

   private static void delete(File file)
   {
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++)
         delete(children[i]);
      file.delete();
   }

   /**
    * Directives, scripting elements, static and dynamic includes, a bean, forward, a
    * servlet given by its jsp-file, the error page, a missing page and pages that do not
    * translate or compile.
    */
   @Test
   public void servesPages() throws Exception
   {
      String page = get("hello.jsp?name=Ann&text=Hi", 200);
      assertTrue(page, page.contains("<h1>Hello, Ann!</h1>"));
      assertTrue(page.contains("Greeting: Hi</p>"));
      assertTrue(page.contains("Footer: \u00e9t\u00e9"));
      assertTrue(page.contains("Part included from hello"));
      assertTrue(get("forward.jsp", 200).contains("Part included from forward"));
      assertTrue(get("/hello?name=Bo", 200).contains("<h1>Hello, Bo!</h1>"));
      page = get("hello.jsp?fail=yes", 200);
      assertTrue(page, page.startsWith("<html><body><p>Sorry: asked to fail</p>"));
      assertTrue(get("missing.jsp", 404).contains("Not Found: /jsp/missing.jsp"));
      write("broken.jsp", "<% int x = ; %>");
      assertTrue(get("broken.jsp", 500).contains("does not compile"));
      // An unclosed action is refused.
      write("open.jsp", "<%@ taglib uri=\"/WEB-INF/tags.tld\" prefix=\"t\" %><t:upper>body");
      assertTrue(get("open.jsp", 500).contains("Action not closed"));
   }

   /**
    * Tags of a library found by its web.xml entry (an iteration tag with a nested
    * variable) and by its path (a body tag). The library's descriptor has an example in a tag
    * and a description in a variable, which JSP 1.2 allows; a variable with both name elements
    * is refused, also as the tag's first.
    */
   @Test
   public void customTags() throws Exception
   {
      String page = get("tags.jsp", 200);
      assertTrue(page, page.contains("[1][2][3]"));
      assertTrue(page.contains("SHOUT 2"));
      String tld = new String(Files.readAllBytes(new File(s_pages.getParentFile(), "WEB-INF/tags.tld").toPath()), "UTF-8");
      Files.write(new File(s_pages.getParentFile(), "WEB-INF/both.tld").toPath(),
         tld.replace("<name-from-attribute>var</name-from-attribute>",
            "<name-given>x</name-given><name-from-attribute>var</name-from-attribute>").getBytes("UTF-8"));
      write("both.jsp", "<%@ taglib uri=\"/WEB-INF/both.tld\" prefix=\"b\" %><b:upper/>");
      assertTrue(get("both.jsp", 500).contains("Only one of name-given and name-from-attribute"));
   }

   /**
    * A changed page or included file is translated again; a precompiled page is
    * compiled but not run, and its class is found on disk after another page was reloaded; a
    * page given a request wrapped twice sees the outer wrapper; a page changed while a request
    * runs it is destroyed only after that request.
    */
   @Test
   public void keepsPagesCurrent() throws Exception
   {
      write("a.jsp", "A<%@ include file=\"a.jspf\" %>");
      write("a.jspf", "1");
      write("b.jsp", "B<%= 2 %>");
      assertEquals("", get("b.jsp?jsp_precompile=true", 200));
      assertTrue(new File(s_root, "work/hpas-sample/jsp/jsp/jsp/b_jsp.class").isFile());
      assertTrue(get("b.jsp?jsp_precompile=maybe", 500).contains("Must be either"));
      assertEquals("A1", get("a.jsp", 200));
      write("a.jspf", "2");
      assertEquals("A2", get("a.jsp", 200));
      assertEquals("B2", get("b.jsp", 200));
      write("who.jsp", "who=<%= request.getAttribute(\"who\") %>");
      write("wrap.jsp", "<% HttpServletRequest inner = new HttpServletRequestWrapper(request) {};\n"
         + "HttpServletRequest outer = new HttpServletRequestWrapper(inner) { public Object getAttribute(String n) {"
         + " return \"who\".equals(n) ? \"outer\" : super.getAttribute(n); } };\n"
         + "out.flush(); application.getRequestDispatcher(\"/jsp/who.jsp\").include(outer, response); %>");
      assertEquals("who=outer", get("wrap.jsp", 200));
      final File done = new File(s_root, "done");
      write("slow.jsp", "<%! boolean destroyed; public void jspDestroy() { destroyed = true; } %><% String wait = request.getParameter(\"wait\");\n"
         + "if (wait != null) new java.io.File(wait + \".started\").createNewFile();\n"
         + "for (int i = 0; wait != null && i < 300 && !new java.io.File(wait).exists(); i++) Thread.sleep(100); %>destroyed=<%= destroyed %>");
      assertEquals("destroyed=false", get("slow.jsp", 200));
      final String[] slow = new String[1];
      Thread request = new Thread()
      {
         public void run()
         {
            try
            {
               slow[0] = get("slow.jsp?wait=" + java.net.URLEncoder.encode(done.getPath(), "UTF-8"), 200);
            }
            catch (Throwable e)
            {
               slow[0] = e.toString();
            }
         }
      };
      request.start();
      for (int i = 0; i < 300 && !new File(s_root, "done.started").exists(); i++)
         Thread.sleep(100);
      write("slow.jsp", "changed");
      assertEquals("changed", get("slow.jsp", 200));
      done.createNewFile();
      request.join(60000);
      assertEquals("destroyed=false", slow[0]);
   }

   /**
    * The XML view of a page in standard syntax (taglibs as namespaces, includes
    * inlined, an action whose end tag has a one-letter name) and of a page in XML syntax.
    */
   @Test
   public void xmlView() throws Exception
   {
      write("v.jsp", "<%@ taglib uri=\"/WEB-INF/tags.tld\" prefix=\"d\" %><d:p>body</d:p> after<%@ include file=\"v.jspf\" %>");
      write("v.jspf", "<%= 1 %>");
      Document view = new JspToXmlTranslator(new TranslatorContext()
      {
         public URL getResource(String path)
         {
            try
            {
               File file = new File(s_pages.getParentFile(), path);
               return file.exists() ? file.toURI().toURL() : null;
            }
            catch (Exception e)
            {
               return null;
            }
         }

         public String getClassPath()
         {
            return null;
         }

         public String getExtDirs()
         {
            return null;
         }

         public TagLibraryInfoImpl getTagLibraryInfo(String prefix, String uri)
         {
            return null;
         }
      }).translate("/jsp/v.jsp");
      String xml = DomUtils.getNodeText(view.getDocumentElement());
      assertEquals("jsp:root", view.getDocumentElement().getTagName());
      assertEquals("urn:jsptld:/WEB-INF/tags.tld", view.getDocumentElement().getAttribute("xmlns:d"));
      assertTrue(xml, xml.contains("<d:p><jsp:text><![CDATA[body]]></jsp:text></d:p><jsp:text><![CDATA[ after]]></jsp:text>"
         + "<jsp:expression> 1 </jsp:expression></jsp:root>"));
      assertEquals("XML syntax: 42", get("view.jsp", 200));
   }

   private static void write(String name, String text) throws Exception
   {
      File file = new File(s_pages, name);
      boolean existed = file.exists();
      Files.write(file.toPath(), text.getBytes("UTF-8"));
      if (existed)
         file.setLastModified(System.currentTimeMillis() + 5000);
   }

   private static String get(String page, int status) throws Exception
   {
      HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + s_port + "/sample" + (page.startsWith("/") ? "" : "/jsp/") + page).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(60000);
      assertEquals(page, status, connection.getResponseCode());
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
         bytes.write(buffer, 0, n);
      in.close();
      return bytes.toString("UTF-8").trim();
   }
}
