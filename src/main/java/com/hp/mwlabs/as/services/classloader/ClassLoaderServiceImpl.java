/*
 * Builds one LibraryClassLoader, when the service starts, over the `library` elements of the
 * service's configuration, each URL resolved against the working folder, and hands it out as both
 * the class loader and the class path. The kernel sets the context first; the loader exists only
 * from startService until stopService drops it, so getClasspath needs a started service.
 */
package com.hp.mwlabs.as.services.classloader;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.library.LibraryProxy;
import com.hp.mwlabs.as.services.library.OptionalPackagesLibrary;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Kernel service that loads the libraries listed in its configuration into one
 * {@link LibraryClassLoader}:
 * <pre>
 * &lt;library-service&gt;
 *   &lt;library name="common" url="file:lib/common.jar"/&gt;
 * &lt;/library-service&gt;
 * </pre>
 * A library is a folder, a jar or a zip; a relative URL is taken from the working folder.
 */
public class ClassLoaderServiceImpl implements Service, Animatable, ClassLoaderService
{
   public static final String CLASS = ClassLoaderServiceImpl.class.getName();

   public void setServiceContext(ServiceContext context)
   {
      m_context = context;
   }

   public void initializeService() throws ServiceException
   {
   }

   public void startService() throws ServiceException
   {
      // getElementsByTagName matches `library` elements at any depth of the cloned document, in
      // document order, and that order becomes the order of the loader's libraries.
      NodeList nodes = m_context.cloneConfiguration().getDocument()
         .getElementsByTagName("library");
      LibraryProxy[] libraries = new LibraryProxy[nodes.getLength()];
      try
      {
         // The working folder exists as a folder, so its URI ends in a slash and a relative url
         // such as lib/common.jar resolves beneath it; an absolute url keeps its own location.
         URL base = new File(".").toURI().toURL();
         for (int i = 0; i < libraries.length; i++)
         {
            Element library = (Element)nodes.item(i);
            libraries[i] = new OptionalPackagesLibrary(library.getAttribute("name"),
               new URL(base, library.getAttribute("url")));
            m_logger.info("library", library.getAttribute("name"), libraries[i].getLibraryURL());
         }
      }
      catch (Exception e)
      {
         // One bad entry, such as a malformed url, fails the whole start before any loader is
         // built.
         throw new ServiceException(CLASS, "badLibrary", e);
      }
      m_classLoader = new LibraryClassLoader(libraries);
   }

   public void stopService() throws ServiceException
   {
      // Dropping the loader here leaves getClassLoader returning null until the next start.
      m_classLoader = null;
   }

   public void destroyService() throws ServiceException
   {
   }

   public ClassLoader getClassLoader()
   {
      return m_classLoader;
   }

   public String getClasspath()
   {
      return m_classLoader.getClasspath();
   }

   private ServiceContext m_context;
   private LibraryClassLoader m_classLoader;
   private Logger m_logger = LogChannelFactory.getChannel().getLogger();
}
