package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.csf.Configuration;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * Stands in for the JMS service as a resource provider of queue connection factories: the
 * resource it gives is the Reference it was asked with, so that tests can read its addresses.
 */
public class QueueFactoryProvider extends AbstractResourceProvider
{
   public ResourceProviderDescriptor getResourceProviderDescriptor(Configuration conf)
   {
      return new ResourceProviderDescriptor()
      {
         public boolean isResourceSupported(Reference ref)
         {
            return "javax.jms.QueueConnectionFactory".equals(ref.getClassName());
         }
      };
   }

   public Object getResource(Reference ref, Context ctx)
   {
      return ref;
   }

   protected void initResource()
   {
   }

   protected void cleanupResource()
   {
   }
}
