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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample application client, run by its launcher in a JVM of its own against a kernel
 * whose EJB container exports the sample beans over IIOP on 127.0.0.1:18161.
 */
public class AppClientTest
{
   /**
    * Written into every generated jar, and parsed directly in beanExceptionsAndRemovalOverIiop.
    * Its host and port are the ones the class's kernel serves IIOP on.
    */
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
    * @return a jar of the sample client's classes with a manifest naming the Main-Class (or
    *    none), the application-client.xml (or none), and a hp-application-client.xml that names
    *    the test server's ORB
    */
   private static File clientJar(String name, String mainClass, String descriptor)
      throws IOException
   {
      // Each name gives its own jar under target/test-appclient, overwritten on every run.
      File file = new File("target/test-appclient/" + name + ".jar");
      file.getParentFile().mkdirs();
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      // A null mainClass leaves Main-Class out, which produces the jar the launcher rejects as
      // naming no Main-Class.
      if (mainClass != null)
         manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
      JarFile sample = new JarFile("target/samples/sample-client.jar");
      JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
      for (Enumeration e = sample.entries(); e.hasMoreElements();)
      {
         JarEntry entry = (JarEntry)e.nextElement();
         // Only the samples/ tree is copied. The sample jar's own manifest and META-INF files are
         // skipped, so the generated descriptors are the only ones in the jar.
         if (!entry.getName().startsWith("samples/"))
            continue;
         out.putNextEntry(new JarEntry(entry.getName()));
         copy(sample.getInputStream(entry), out);
      }
      // A null descriptor leaves application-client.xml out. hp-application-client.xml, however,
      // is always added.
      if (descriptor != null)
      {
         out.putNextEntry(new JarEntry("META-INF/application-client.xml"));
         out.write(descriptor.getBytes("UTF-8"));
      }
      out.putNextEntry(new JarEntry("META-INF/hp-application-client.xml"));
      out.write(ORB.getBytes("UTF-8"));
      // Closing the JarOutputStream writes the jar's central directory. The sample jar is closed
      // only afterwards, because its entry streams were read up to this point.
      out.close();
      sample.close();
      return file;
   }

   private static void copy(InputStream in, java.io.OutputStream out) throws IOException
   {
      byte[] buffer = new byte[4096];
      // Copies until read reports end of stream. It closes the input but not the output, so
      // clientJar can go on adding entries to the same stream.
      for (int n; (n = in.read(buffer)) > 0;)
         out.write(buffer, 0, n);
      in.close();
   }

   @Test
   public void sampleClientPrintsItsEnvEntryAndBeanResults() throws Exception
   {
      // The runnable case uses the sample's own application-client.xml, read as UTF-8 from the
      // source tree.
      File jar = clientJar("sample", "samples.client.GreeterClient", new String(Files.readAllBytes(
         new File("samples/appclient/src/META-INF/application-client.xml").toPath()), "UTF-8"));
      // The child JVM gets the test's own classpath, the launcher as its main class, the jar, and
      // "Alice" as the client's argument. stderr is merged into stdout so that any stack trace is
      // captured too.
      Process process = new ProcessBuilder(new String[] { System.getProperty("java.home")
         + "/bin/java", "-cp", System.getProperty("java.class.path"),
         AppClientLauncher.class.getName(), jar.getPath(), "Alice" }).redirectErrorStream(true)
         .start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The output is read to its end before waitFor, so the child cannot block on a full pipe.
      copy(process.getInputStream(), output);
      String printed = output.toString("UTF-8");
      // The captured output is the assertion message, shown if the exit code is not zero.
      assertEquals(printed, 0, process.waitFor());
      assertTrue(printed, printed.indexOf("message=Hello from the sample client") >= 0);
      assertTrue(printed, printed.indexOf("greet=Hello, Alice") >= 0);
      assertTrue(printed, printed.indexOf("counter=42") >= 0);
   }

   /**
    * A jar without Main-Class, one without application-client.xml, one whose Main-Class has no
    * main method, and one whose ejb-ref names a home the server does not have: each is reported.
    */
   @Test
   public void jarsTheLauncherCannotRunAreReported() throws Exception
   {
      // A well-formed descriptor that refers to a home the server lacks. It is reused by the first
      // and third jars, so each of those differs from a runnable jar only in the defect being
      // tested.
      String refToNobody = "<application-client><ejb-ref><ejb-ref-name>ejb/Nobody</ejb-ref-name>"
         + "<home>samples.ejb.GreeterHome</home></ejb-ref></application-client>";
      assertFails("names no Main-Class", clientJar("noMain", null, refToNobody), false);
      assertFails("holds no META-INF/application-client.xml",
         clientJar("noDescriptor", "samples.client.GreeterClient", null), false);
      // samples.ejb.Greeter is in the jar but has no static main(String[]).
      assertFails("has no static main(String[])",
         clientJar("noMainMethod", "samples.ejb.Greeter", refToNobody), false);
      // Only this jar gets through createAppClient. The missing home is found only when run binds
      // the reference against the server's naming, hence run is true.
      assertFails("No home Nobody in the naming of the ORB at 127.0.0.1:18161",
         clientJar("noHome", "samples.client.GreeterClient", refToNobody), true);
   }

   /**
    * Expects createAppClient, or run when the flag is set, to throw an exception whose message
    * contains the given text. The AssertionError from fail is an Error and not an Exception, so
    * the catch does not swallow it.
    */
   private static void assertFails(String message, File jar, boolean run) throws Exception
   {
      try
      {
         AppClient client = AppClientLauncher.createAppClient(jar, new String[0]);
         if (run)
            AppClientLauncher.run(client);
         fail(jar + " is run");
      }
      catch (Exception e)
      {
         assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
      }
   }

   /**
    * Over IIOP an application exception reaches the client as itself and a system exception as
    * a RemoteException; a removed stateful object is gone, while the removal of a stateless
    * object leaves the others of its home working.
    */
   @Test
   public void beanExceptionsAndRemovalOverIiop() throws Exception
   {
      String xml = "<application-client><ejb-ref><ejb-ref-name>ejb/Counter</ejb-ref-name>"
         + "<home>samples.ejb.CounterHome</home></ejb-ref><ejb-ref><ejb-ref-name>ejb/G</ejb-ref-name>"
         + "<home>samples.ejb.GreeterHome</home><ejb-link>Greeter</ejb-link></ejb-ref>"
         + "</application-client>";
      DeploymentDescriptor dd = new DeploymentDescriptor(new ByteArrayInputStream(
         xml.getBytes("UTF-8")), new ByteArrayInputStream(ORB.getBytes("UTF-8")));
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      // The context class loader is switched to the sample client jar while references are bound
      // and beans are called. finally restores the previous loader and destroys the ORB that the
      // descriptor created.
      thread.setContextClassLoader(new URLClassLoader(new URL[] {
         new File("target/samples/sample-client.jar").toURI().toURL() }));
      try
      {
         JavaContext naming = new JavaContext(null, null);
         dd.bindEJBReferences(naming);
         // Calls create(1) on the Counter home. incrementAndFail throws the application exception
         // CounterException, which must reach the client as that same class.
         Object counter = call(naming.lookup("Counter"), "create", new Integer(1));
         assertEquals("samples.ejb.CounterException",
            fails(counter, "incrementAndFail").getClass().getName());
         call(counter, "remove", null);
         // Once removed, the stateful object is gone, so getValue raises NoSuchObjectException.
         assertTrue(fails(counter, "getValue") instanceof NoSuchObjectException);
         Object greeter = call(naming.lookup("Greeter"), "create", null);
         // Greeter's fail raises a system exception, which the client sees as a RemoteException.
         assertTrue(fails(greeter, "fail") instanceof RemoteException);
         // A second Greeter is created and removed. The first one must still answer greet
         // afterwards.
         call(call(naming.lookup("Greeter"), "create", null), "remove", null);
         assertEquals("Hello, Bob", call(greeter, "greet", "Bob"));
      }
      finally
      {
         thread.setContextClassLoader(previous);
         dd.getORB().destroy();
      }
   }

   /**
    * @return the result of a public method of an object's interfaces, with no argument or one
    */
   private static Object call(Object target, String name, Object arg) throws Exception
   {
      // getMethods covers the public methods of the stub class and its interfaces. The first
      // method with a matching name and a parameter count of 0 or 1 is invoked, so overloads of
      // the same arity are not told apart.
      Method[] methods = target.getClass().getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         if (methods[i].getName().equals(name)
            && methods[i].getParameterTypes().length == (arg == null ? 0 : 1))
            return methods[i].invoke(target, arg == null ? new Object[0] : new Object[] { arg });
      }
      throw new NoSuchMethodException(name);
   }

   /**
    * @return what a call of a method with no argument (or a String) throws
    */
   private static Throwable fails(Object target, String name) throws Exception
   {
      try
      {
         // Only fail is given a String ("on purpose"); every other method is called with no
         // argument. Any other exception from call propagates unchanged.
         call(target, name, name.equals("fail") ? "on purpose" : null);
      }
      catch (InvocationTargetException e)
      {
         return e.getTargetException();
      }
      // Reached only if the method returned normally.
      throw new AssertionError(name + " did not fail");
   }

   private static ServiceKernel s_kernel;
}
