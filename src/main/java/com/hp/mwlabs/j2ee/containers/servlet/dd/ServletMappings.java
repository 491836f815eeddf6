package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The <code>servlet-mapping</code> elements of a deployment descriptor, by URL pattern.
 */
public class ServletMappings extends KeyedStore
{
   public static final String CLASS = ServletMappings.class.getName();

   /**
    * @param descriptor the deployment descriptor the mappings belong to
    */
   public ServletMappings(DeploymentDescriptor descriptor)
   {
      super(descriptor);
   }

   /**
    * @return the {@link ServletMapping}s
    */
   public Enumeration getServletMappings()
   {
      return elements();
   }

   protected String getKey(Object element)
   {
      return ((ServletMapping)element).getURLPattern();
   }
}
