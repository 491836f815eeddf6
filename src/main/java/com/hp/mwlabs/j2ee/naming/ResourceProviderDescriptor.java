package com.hp.mwlabs.j2ee.naming;

import javax.naming.Reference;

/**
 * Tells the {@link ReferenceResolver} which resource References a provider serves.
 */
public interface ResourceProviderDescriptor
{
   /**
    * @param ref a resource Reference
    * @return true if the provider can give the resource of the Reference
    */
   public boolean isResourceSupported(Reference ref);
}
