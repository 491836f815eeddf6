package com.hp.mwlabs.j2ee.resource.jmx;

import com.hp.mwlabs.j2ee.naming.AbstractResourceProviderDescriptor;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 *  Implementation for a {@link ResourceProviderDescriptor}.
 */

public class MBeanServerProviderDescriptor extends AbstractResourceProviderDescriptor
{

    //Constants...
    public static final String SUPPORTED_RESOURCE_TYPE = "javax.management.MBeanServer"; 
 
    /**
    *  Indicates whether or not the resource provider can provide for 
    *  the given JNDI <code>Reference</code>.
    *  <p>
    */
   public boolean isResourceSupported(Reference ref) {
      String name = ref.getClassName();
      if(name != null && name.equals(SUPPORTED_RESOURCE_TYPE))
      {         
         RefAddr addr = ref.get("resource.name");
         String resourceName = addr == null ? null : (String)addr.getContent();
         if(resourceName != null && resourceName.trim().length() != 0)
            return true;
      } 
      return false; 
   }
}
