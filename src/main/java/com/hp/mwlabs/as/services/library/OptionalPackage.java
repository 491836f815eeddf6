package com.hp.mwlabs.as.services.library;

import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The name and the specification and implementation data of an optional package, as a jar
 * manifest declares them.
 */
public class OptionalPackage
{
   public static final String CLASS = OptionalPackage.class.getName();

   /**
    * @param name the name of the package, such as {@code com.acme.util}
    * @param attributes the manifest attributes that describe it
    */
   public OptionalPackage(String name, Attributes attributes)
   {
      m_name = name;
      m_attributes = attributes;
   }

   /**
    * Reads the optional packages that a manifest requires through its {@code Extension-List}.
    *
    * @param manifest the manifest of an application
    * @return the packages named by the {@code <ext>-Extension-Name} attributes, with the
    *         {@code <ext>-}prefixed versions
    */
   public static OptionalPackage[] getRequiredPackages(Manifest manifest)
   {
      Attributes main = manifest.getMainAttributes();
      String list = main.getValue(Attributes.Name.EXTENSION_LIST);
      StringTokenizer names = new StringTokenizer(list == null ? "" : list);
      OptionalPackage[] packages = new OptionalPackage[names.countTokens()];
      for (int i = 0; i < packages.length; i++)
      {
         String prefix = names.nextToken() + "-";
         Attributes attributes = new Attributes();
         String[] keys = { "Specification-Title", "Specification-Version",
            "Specification-Vendor", "Implementation-Title", "Implementation-Version",
            "Implementation-Vendor" };
         for (int k = 0; k < keys.length; k++)
         {
            if (main.getValue(prefix + keys[k]) != null)
               attributes.putValue(keys[k], main.getValue(prefix + keys[k]));
         }
         packages[i] = new OptionalPackage(main.getValue(prefix + "Extension-Name"), attributes);
      }
      return packages;
   }

   public String getName()
   {
      return m_name;
   }

   public String getSpecificationTitle()
   {
      return m_attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
   }

   public String getSpecificationVersion()
   {
      return m_attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
   }

   public String getSpecificationVendor()
   {
      return m_attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
   }

   public String getImplementationTitle()
   {
      return m_attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
   }

   public String getImplementationVersion()
   {
      return m_attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
   }

   public String getImplementationVendor()
   {
      return m_attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
   }

   private String m_name;
   private Attributes m_attributes;
}
