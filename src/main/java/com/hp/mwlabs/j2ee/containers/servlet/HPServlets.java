package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;

/**
 * Tells whether the container-level ("common") servlets and mappings of a
 * <code>web-container</code> element are complete enough to be used.
 */
public class HPServlets
{
   public static final String CLASS = HPServlets.class.getName();

   /**
    * @param descriptor a servlet
    * @return true if it has a name and a class or JSP file
    */
   public static boolean isValid(ServletDescriptor descriptor)
   {
      return isSet(descriptor.getName())
         && (isSet(descriptor.getClassName()) || isSet(descriptor.getJspFile()));
   }

   /**
    * @param mapping a servlet mapping
    * @return true if it has a servlet name and a URL pattern
    */
   public static boolean isValid(ServletMapping mapping)
   {
      return isSet(mapping.getName()) && mapping.getURLPattern() != null;
   }

   private static boolean isSet(String value)
   {
      return value != null && value.length() > 0;
   }
}
