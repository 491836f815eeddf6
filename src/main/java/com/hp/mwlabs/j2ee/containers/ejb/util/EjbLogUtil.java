package com.hp.mwlabs.j2ee.containers.ejb.util;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

/**
 * Gives the logger of the EJB container's log channel.
 */
public class EjbLogUtil
{
   public static final String CLASS = EjbLogUtil.class.getName();

   /**
    * @return the logger of the channel <code>ejbContainer</code>
    */
   public static Logger getEjbLogger()
   {
      return LogChannelFactory.getChannel("ejbContainer").getLogger();
   }
}
