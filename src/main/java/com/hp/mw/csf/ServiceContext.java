package com.hp.mw.csf;

import com.hp.mwlabs.csf.ServiceKernel;

import java.util.Map;

/**
 * What the kernel gives each service: its configuration, its agent, its context proxy and the
 * other services.
 */
public interface ServiceContext
{
   /**
    * Returns a started service that offers the given interface.
    *
    * @param type the interface asked for
    * @param timeout how long to wait, -1 for no wait
    * @param criteria further criteria, or null
    * @return a context proxy of the service
    * @throws ServiceException if no started service offers the interface
    */
   public Object acquireService(Class type, long timeout, Map criteria) throws ServiceException;

   /**
    * Gives back a service acquired through this context.
    *
    * @param service the object that acquireService returned
    */
   public void releaseService(Object service);

   /**
    * @return a copy of the service's configuration
    * @throws ConfigurationException if the configuration cannot be copied
    */
   public Configuration cloneConfiguration() throws ConfigurationException;

   /**
    * @return the context proxy of the service itself
    */
   public Object getContextProxy();

   /**
    * @return the kernel that runs the service
    */
   public ServiceKernel getKernel();

   /**
    * @return the service's own JMX agent
    */
   public Agent getAgent();
}
