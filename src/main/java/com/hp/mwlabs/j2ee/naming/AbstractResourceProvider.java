package com.hp.mwlabs.j2ee.naming;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * A resource provider run as a kernel service: on start it registers its descriptor and its
 * context proxy with the {@link ReferenceResolver}, on stop it removes them.
 */
public abstract class AbstractResourceProvider implements Service, Animatable, ResourceProvider
{
   public void setServiceContext(ServiceContext context)
   {
      m_context = context;
   }

   public void initializeService() throws ServiceException
   {
   }

   public void startService() throws ServiceException
   {
      m_resolver = (ReferenceResolver)m_context.acquireService(ReferenceResolver.class, -1, null);
      m_descriptor = getResourceProviderDescriptor(m_context.cloneConfiguration());
      m_resolver.setResourceProvider(m_descriptor, m_context.getContextProxy());
      initResource();
   }

   public void stopService() throws ServiceException
   {
      cleanupResource();
      m_resolver.removeResourceProvider(m_descriptor);
      m_context.releaseService(m_resolver);
   }

   public void destroyService() throws ServiceException
   {
      m_resolver = null;
      m_descriptor = null;
   }

   /**
    * @param conf the provider's configuration
    * @return the descriptor that tells which References the provider serves
    */
   public abstract ResourceProviderDescriptor getResourceProviderDescriptor(Configuration conf);

   public abstract Object getResource(Reference ref, Context ctx);

   /**
    * Prepares the resources, once the provider is registered.
    *
    * @throws ServiceException if the resources cannot be prepared
    */
   protected abstract void initResource() throws ServiceException;

   /**
    * Releases the resources before the provider is removed.
    *
    * @throws ServiceException if the resources cannot be released
    */
   protected abstract void cleanupResource() throws ServiceException;

   protected ServiceContext m_context;
   private ReferenceResolver m_resolver;
   private ResourceProviderDescriptor m_descriptor;
}
