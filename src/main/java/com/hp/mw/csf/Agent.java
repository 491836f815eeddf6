package com.hp.mw.csf;

import javax.management.MBeanServer;

/**
 * A service's own view of the MBeanServer. It keeps what the service registers, so that the
 * kernel can remove it when the service stops.
 */
public interface Agent extends MBeanServer
{
   /**
    * Unregisters every MBean registered through this agent.
    */
   public void unregisterMBeans();
}
