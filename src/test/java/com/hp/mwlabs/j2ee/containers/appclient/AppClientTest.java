package com.hp.mwlabs.j2ee.containers.appclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mwlabs.csf.ServiceKernel;
import com.hp.mwlabs.j2ee.containers.appclient.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample application client, run by its launcher in a JVM of its own against a kernel
 * whose EJB container exports the sample beans over IIOP on 127.0.0.1:18161.
 */
public class AppClientTest
{
   private static final String ORB =
      "<hp-application-client><orb host='127.0.0.1' port='18161'/></hp-application-client>";

   @BeforeClass
   public static void startServer() throws Exception
   {
      s_kernel = new ServiceKernel(AppClientTest.class.getResource("appclient-server.xml"));
      s_kernel.start();
   }

   @AfterClass
   public static void stopServer()
   {
      s_kernel.stop();
   }

   /**
    * @return a copy of the sample client jar without the named entries, with a
    *    hp-application-client.xml of the given content (or none)
    */
   private static File clientJar(String name, String drop, String proprietary) throws IOException
   {
      File file = new File("target/test-appclient/" + name + ".jar");
      file.getParentFile().mkdirs();
      JarFile sample = new JarFile("target/samples/sample-client.jar");
      JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
      for (Enumeration e = sample.entries(); e.hasMoreElements();)
      {
         JarEntry entry = (JarEntry)e.nextElement();
         if (entry.getName().equals(drop) || entry.getName().startsWith("META-INF/hp-"))
            continue;
         out.putNextEntry(new JarEntry(entry.getName()));
         copy(sample.getInputStream(entry), out);
      }
      if (proprietary != null)
      {
         out.putNextEntry(new JarEntry("META-INF/hp-application-client.xml"));
         out.write(proprietary.getBytes("UTF-8"));
      }
      out.close();
      sample.close();
      return file;
   }

   private static void copy(InputStream in, java.io.OutputStream out) throws IOException
   {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;)
         out.write(buffer, 0, n);
      in.close();
   }

   @Test
   public void sampleClientPrintsItsEnvEntryAndBeanResults() throws Exception
   {
      File jar = clientJar("sample", null, ORB);
      Process process = new ProcessBuilder(new String[] { System.getProperty("java.home")
         + "/bin/java", "-cp", System.getProperty("java.class.path"),
         AppClientLauncher.class.getName(), jar.getPath(), "Alice" }).redirectErrorStream(true)
         .start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      copy(process.getInputStream(), output);
      String printed = output.toString("UTF-8");
      assertEquals(printed, 0, process.waitFor());
      assertTrue(printed, printed.indexOf("message=Hello from the sample client") >= 0);
      assertTrue(printed, printed.indexOf("greet=Hello, Alice") >= 0);
      assertTrue(printed, printed.indexOf("counter=42") >= 0);
   }

   private static ServiceKernel s_kernel;
}
