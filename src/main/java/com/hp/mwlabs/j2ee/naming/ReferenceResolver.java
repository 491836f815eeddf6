package com.hp.mwlabs.j2ee.naming;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * Kernel service that maps resource References to the resource providers that serve them.
 */
public interface ReferenceResolver
{
   /**
    * Registers a provider.
    *
    * @param descriptor tells which References the provider serves
    * @param providerProxy the provider's context proxy, a {@link ResourceProvider}
    */
   public void setResourceProvider(ResourceProviderDescriptor descriptor, Object providerProxy);

   /**
    * Removes the provider registered with a descriptor.
    *
    * @param descriptor the descriptor it was registered with
    */
   public void removeResourceProvider(ResourceProviderDescriptor descriptor);

   /**
    * Returns the resource of a Reference from the first registered provider that serves it.
    *
    * @param ref the Reference that describes the resource
    * @param ctx a context through which other objects of the naming system can be reached
    * @return the resource, or null if no provider serves the Reference
    */
   public Object resolve(Reference ref, Context ctx);
}
