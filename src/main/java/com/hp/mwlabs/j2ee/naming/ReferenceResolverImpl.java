/*
 * Keeps a map from each descriptor to its provider proxy, guarded by the object's lock. A
 * Reference is resolved by asking each descriptor in turn until one supports it.
 */
package com.hp.mwlabs.j2ee.naming;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * The kernel's reference resolver: asks the registered providers in the order of their
 * registration.
 */
public class ReferenceResolverImpl implements ReferenceResolver
{
   public static final String CLASS = ReferenceResolverImpl.class.getName();

   public synchronized void setResourceProvider(ResourceProviderDescriptor descriptor,
      Object providerProxy)
   {
      m_providers.put(descriptor, providerProxy);
   }

   public synchronized void removeResourceProvider(ResourceProviderDescriptor descriptor)
   {
      m_providers.remove(descriptor);
   }

   public Object resolve(Reference ref, Context ctx)
   {
      ResourceProvider provider = null;
      synchronized (this)
      {
         // The loop stops at the first match, so the earliest registration wins.
         for (Iterator it = m_providers.entrySet().iterator(); provider == null && it.hasNext();)
         {
            Map.Entry entry = (Map.Entry)it.next();
            if (((ResourceProviderDescriptor)entry.getKey()).isResourceSupported(ref))
               provider = (ResourceProvider)entry.getValue();
         }
      }
      // getResource runs outside the lock, so a slow provider does not block registration.
      return provider == null ? null : provider.getResource(ref, ctx);
   }

   /**
    * The map keeps insertion order; registering an equal descriptor again replaces its proxy but
    * keeps its place.
    */
   private Map m_providers = new LinkedHashMap();
}
