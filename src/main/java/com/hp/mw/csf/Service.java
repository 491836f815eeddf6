package com.hp.mw.csf;

/**
 * A service of the kernel. The kernel hands each service its context before it is initialized.
 */
public interface Service
{
   /**
    * Gives the service the context through which it reaches its configuration, its agent and the
    * other services of the kernel.
    *
    * @param context the service's own context
    */
   public void setServiceContext(ServiceContext context);
}
