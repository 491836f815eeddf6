package com.hp.mwlabs.j2ee.containers.appclient;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.appclient.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.omg.CORBA.ORB;

/**
 * Starts a J2EE application client: <code>AppClientLauncher client.jar [args...]</code>. It
 * reads the jar's manifest <code>Main-Class</code> and its
 * <code>META-INF/application-client.xml</code> (with the optional
 * <code>META-INF/hp-application-client.xml</code>), binds the homes of the client's ejb-refs
 * from the server's ORB, and runs the client's <code>main</code> through an {@link AppClient}
 * in a class loader over the jar.
 */
public class AppClientLauncher
{
   public static final String CLASS = AppClientLauncher.class.getName();

   /**
    * @param args the client jar, then the client's arguments
    */
   public static void main(String[] args)
   {
      if (args.length == 0)
      {
         System.err.println(ResourceManager.getString(CLASS, "usage",
            "Usage: AppClientLauncher client.jar [args...]"));
         System.exit(2);
      }
      String[] clientArgs = new String[args.length - 1];
      System.arraycopy(args, 1, clientArgs, 0, clientArgs.length);
      try
      {
         run(createAppClient(new File(args[0]), clientArgs));
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
         System.exit(1);
      }
   }

   /**
    * @param jar the client jar
    * @param args the client's arguments
    * @return the client, ready to run
    * @throws IOException if the jar cannot be read, names no Main-Class with a static main
    *    method, or has no readable application-client.xml
    */
   public static AppClient createAppClient(File jar, String[] args) throws IOException
   {
      JarFile file;
      try
      {
         file = new JarFile(jar);
      }
      catch (IOException e)
      {
         throw new IOException(ResourceManager.formatString(CLASS, "noJar",
            "Cannot open the client jar {0}: {1}", jar, e.getMessage()));
      }
      try
      {
         Manifest manifest = file.getManifest();
         String mainClass = manifest == null ? null
            : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
         if (mainClass == null)
            throw new IOException(ResourceManager.formatString(CLASS, "noMainClass",
               "The client jar {0} names no Main-Class in its manifest", jar));
         ZipEntry standard = file.getEntry(DESCRIPTOR);
         if (standard == null)
            throw new IOException(ResourceManager.formatString(CLASS, "noDescriptor",
               "The client jar {0} holds no {1}", jar, DESCRIPTOR));
         ZipEntry proprietary = file.getEntry(PROPRIETARY_DESCRIPTOR);
         DeploymentDescriptor dd = new DeploymentDescriptor(file.getInputStream(standard),
            proprietary == null ? null : file.getInputStream(proprietary));
         ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
            AppClientLauncher.class.getClassLoader());
         Method main;
         try
         {
            main = Class.forName(mainClass, false, loader).getMethod("main",
               new Class[] { String[].class });
         }
         catch (Exception e)
         {
            main = null;
         }
         catch (LinkageError e)
         {
            main = null;
         }
         if (main == null || !Modifier.isStatic(main.getModifiers()))
            throw new IOException(ResourceManager.formatString(CLASS, "noMainMethod",
               "The Main-Class {0} of {1} has no static main(String[])", mainClass, jar));
         AppClient client = new AppClient();
         client.setLocation(jar.getPath());
         client.setDisplayName(dd.getDisplayName());
         client.setMainClass(mainClass);
         client.setMainMethod(main);
         client.setCommandLineArgs(args);
         client.setDeploymentDescriptor(dd);
         return client;
      }
      finally
      {
         file.close();
      }
   }

   /**
    * Runs a client on this thread, with the client's class loader as the context class loader:
    * binds the homes of its ejb-refs in the client's naming, then runs its main method. The
    * client's ORB is shut down when main returns.
    *
    * @param client the client
    * @throws Exception if the homes of its ejb-refs cannot be had
    */
   public static void run(AppClient client) throws Exception
   {
      DeploymentDescriptor dd = client.getDeploymentDescriptor();
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(client.getMainMethod().getDeclaringClass().getClassLoader());
      try
      {
         dd.bindEJBReferences(ServiceRepository.getNamingContext());
         client.run();
      }
      finally
      {
         thread.setContextClassLoader(previous);
         ORB orb = dd.getORB();
         if (orb != null)
            orb.destroy();
      }
   }

   private static final String DESCRIPTOR = "META-INF/application-client.xml";
   private static final String PROPRIETARY_DESCRIPTOR = "META-INF/hp-application-client.xml";
}
