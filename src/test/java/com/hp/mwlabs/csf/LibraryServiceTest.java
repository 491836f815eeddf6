/*
 * Builds three small libraries in a temporary folder and checks what a kernel running the class
 * loader service does with them. setUp compiles one Hello class for each of three packages into a
 * folder. It packs two of those classes into a jar (whose manifest gives the jarlib package
 * versions) and a zip. It then writes a server configuration naming the folder, jar and zip as
 * libraries, starts the kernel and acquires the service; tearDown releases the service and stops
 * the kernel. The tests load the classes through the service's loader, check the classpath it
 * reports and check how it validates required optional packages against the jar's versions.
 */
package com.hp.mwlabs.csf;

import com.hp.mwlabs.as.services.classloader.ClassLoaderService;
import com.hp.mwlabs.as.services.classloader.LibraryClassLoader;
import com.hp.mwlabs.as.services.classloader.MismatchedPackagesException;
import com.hp.mwlabs.as.services.library.OptionalPackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import junit.framework.TestCase;

/**
 * The server-wide libraries: a folder, a jar and a zip named in the server configuration.
 */
public class LibraryServiceTest extends TestCase
{
   private File m_dir;
   private ServiceKernel m_kernel;
   private ClassLoaderService m_service;

   protected void setUp() throws Exception
   {
      m_dir = Files.createTempDirectory("libs").toFile();
      String[] names = { "folderlib", "jarlib", "ziplib" };
      for (int i = 0; i < names.length; i++)
      {
         File source = new File(m_dir, "src/" + names[i] + "/Hello.java");
         source.getParentFile().mkdirs();
         Files.write(source.toPath(), ("package " + names[i] + "; public class Hello { public "
            + "String toString() { return \"" + names[i] + "\"; } }").getBytes("UTF-8"));
         // Every class is compiled into the "folder" directory, so the jarlib and ziplib classes
         // start there too and leave it only once archive has packed them.
         ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            new File(m_dir, "folder").getPath(), source.getPath());
      }
      // The named section "jarlib/" holds that package's specification and implementation
      // versions, which the mismatch test reads back through Package and checks against.
      Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n\n"
         + "Name: jarlib/\nSpecification-Version: 2.0\nImplementation-Version: 2.0.1\n\n")
         .getBytes("UTF-8")));
      archive(new JarOutputStream(new FileOutputStream(new File(m_dir, "lib.jar")), manifest),
         "jarlib");
      archive(new ZipOutputStream(new FileOutputStream(new File(m_dir, "lib.zip"))), "ziplib");
      File config = new File(m_dir, "server.xml");
      // The libraries are listed folder, jar, zip; the classpath test expects the entries back in
      // this same order.
      Files.write(config.toPath(), ("<server name='t'><service name='libraries' class='"
         + "com.hp.mwlabs.as.services.classloader.ClassLoaderServiceImpl'><interface>"
         + ClassLoaderService.class.getName() + "</interface><library-service>"
         + "<library name='f' url='" + new File(m_dir, "folder").toURI() + "'/>"
         + "<library name='j' url='" + new File(m_dir, "lib.jar").toURI() + "'/>"
         + "<library name='z' url='" + new File(m_dir, "lib.zip").toURI() + "'/>"
         + "</library-service></service></server>").getBytes("UTF-8"));
      m_kernel = new ServiceKernel(config.toURI().toURL());
      m_kernel.start();
      m_service = (ClassLoaderService)m_kernel.getServiceManager()
         .acquireService(ClassLoaderService.class);
   }

   protected void tearDown() throws Exception
   {
      m_kernel.getServiceManager().releaseService(m_service);
      m_kernel.stop();
   }

   /**
    * Writes the compiled class of pkg as the archive's only entry, closes the stream, then deletes
    * the class file from the folder so the class can be found only in the archive and not through
    * the folder library.
    */
   private void archive(ZipOutputStream out, String pkg) throws Exception
   {
      out.putNextEntry(new ZipEntry(pkg + "/Hello.class"));
      out.write(Files.readAllBytes(new File(m_dir, "folder/" + pkg + "/Hello.class").toPath()));
      out.close();
      new File(m_dir, "folder/" + pkg + "/Hello.class").delete();
   }

   public void testClassesLoadFromFolderJarAndZipLibraries() throws Exception
   {
      ClassLoader loader = m_service.getClassLoader();
      String[] names = { "folderlib", "jarlib", "ziplib" };
      for (int i = 0; i < names.length; i++)
      {
         Class hello = loader.loadClass(names[i] + ".Hello");
         // The class must be defined by the service's loader itself rather than a parent, which
         // shows it came from one of the libraries.
         assertSame(loader, hello.getClassLoader());
         assertEquals(names[i], hello.getDeclaredConstructor().newInstance().toString());
      }
      String[] path = m_service.getClasspath().split(File.pathSeparator);
      // One entry per library; the folder entry is compared in canonical form, the two archives
      // only by their suffix.
      assertEquals(3, path.length);
      assertEquals(new File(m_dir, "folder").getCanonicalPath(), path[0]);
      assertTrue(path[1].endsWith(".jar") && path[2].endsWith(".zip"));
   }

   public void testMismatchedOptionalPackageIsRefused() throws Exception
   {
      LibraryClassLoader loader = (LibraryClassLoader)m_service.getClassLoader();
      Package pkg = loader.loadClass("jarlib.Hello").getPackage();
      assertEquals("2.0", pkg.getSpecificationVersion());
      assertEquals("2.0.1", pkg.getImplementationVersion());
      // Requiring jarlib at 1.5 is met by the defined 2.0, while 3.0 is later than 2.0 and must be
      // refused.
      loader.checkValidity(required("1.5"));
      try
      {
         loader.checkValidity(required("3.0"));
         fail("a later specification version than the defined one was accepted");
      }
      catch (MismatchedPackagesException e)
      {
         assertTrue(e.getMessage(), e.getMessage().indexOf("jarlib") >= 0);
      }
   }

   /**
    * Builds the required packages from a manifest whose extension list has the single entry
    * "util", asking for package jarlib at the given specification version.
    */
   private static OptionalPackage[] required(String version) throws Exception
   {
      return OptionalPackage.getRequiredPackages(new Manifest(new ByteArrayInputStream((
         "Manifest-Version: 1.0\nExtension-List: util\nutil-Extension-Name: jarlib\n"
         + "util-Specification-Version: " + version + "\n\n").getBytes("UTF-8"))));
   }
}
