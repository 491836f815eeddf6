package com.hp.mw.csf;

/**
 * Life cycle of a service: the kernel initializes and starts the services in the order of the
 * server configuration, and stops and destroys them in the reverse order.
 */
public interface Animatable
{
   /**
    * Prepares the service from its configuration.
    *
    * @throws ServiceException if the service cannot be initialized
    */
   public void initializeService() throws ServiceException;

   /**
    * Starts the service. Services acquire the services they use here.
    *
    * @throws ServiceException if the service cannot be started
    */
   public void startService() throws ServiceException;

   /**
    * Stops the service and releases the services it acquired.
    *
    * @throws ServiceException if the service cannot be stopped
    */
   public void stopService() throws ServiceException;

   /**
    * Drops what the service still holds.
    *
    * @throws ServiceException if the service cannot be destroyed
    */
   public void destroyService() throws ServiceException;
}
