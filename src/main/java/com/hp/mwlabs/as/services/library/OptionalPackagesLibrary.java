package com.hp.mwlabs.as.services.library;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A library whose manifest declares, in one section per package ({@code Name: com/acme/util/}),
 * the specification and implementation versions of the optional packages it holds.
 */
public class OptionalPackagesLibrary extends LibraryProxy
{
   public static final String CLASS = OptionalPackagesLibrary.class.getName();

   /**
    * @param name the name of the library
    * @param url the location of the library, a folder, a jar or a zip
    */
   public OptionalPackagesLibrary(String name, URL url)
      throws LibraryNotFoundException, LocationNotSupportedException
   {
      super(name, url);
      InputStream in = getResourceAsStream(MANIFEST);
      if (in != null)
      {
         try
         {
            m_manifest = new Manifest(in);
            in.close();
         }
         catch (IOException e)
         {
            m_manifest = new Manifest();
         }
      }
   }

   /**
    * @param packageName the name of a package, such as {@code com.acme.util}
    * @return the package as the manifest declares it, or null when it has no section for it
    */
   public OptionalPackage getOptionalPackage(String packageName)
   {
      Attributes attributes = m_manifest.getAttributes(packageName.replace('.', '/') + "/");
      return attributes == null ? null : new OptionalPackage(packageName, attributes);
   }

   /**
    * @param pkg a requested package
    * @param exactImpl whether the implementation version must be the requested one
    * @param exactSpec whether the specification version must be the requested one, rather than
    *        the same or a later one
    * @return whether this library holds a package that satisfies the request
    */
   public boolean hasOptionalPackage(OptionalPackage pkg, boolean exactImpl, boolean exactSpec)
   {
      OptionalPackage own = getOptionalPackage(pkg.getName());
      if (own == null)
         return false;
      String spec = pkg.getSpecificationVersion();
      boolean specOk = spec == null || (own.getSpecificationVersion() != null
         && (exactSpec ? spec.equals(own.getSpecificationVersion())
            : ModuleDescriptor.Version.parse(own.getSpecificationVersion())
               .compareTo(ModuleDescriptor.Version.parse(spec)) >= 0));
      String impl = pkg.getImplementationVersion();
      return specOk && (!exactImpl || impl == null || impl.equals(own.getImplementationVersion()));
   }

   private static final String MANIFEST = "META-INF/MANIFEST.MF";

   private Manifest m_manifest = new Manifest();
}
