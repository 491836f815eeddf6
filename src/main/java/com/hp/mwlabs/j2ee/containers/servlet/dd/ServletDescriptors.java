package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The <code>servlet</code> elements of a deployment descriptor, by servlet name.
 */
public class ServletDescriptors extends KeyedStore
{
   public static final String CLASS = ServletDescriptors.class.getName();

   /**
    * @param descriptor the deployment descriptor the servlets belong to
    */
   public ServletDescriptors(DeploymentDescriptor descriptor)
   {
      super(descriptor);
   }

   /**
    * @return the {@link ServletDescriptor}s
    */
   public Enumeration getServletDescriptors()
   {
      return elements();
   }

   protected String getKey(Object element)
   {
      return ((ServletDescriptor)element).getName();
   }
}
