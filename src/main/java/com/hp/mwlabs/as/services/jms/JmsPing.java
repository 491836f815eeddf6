package com.hp.mwlabs.as.services.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * A ping of a vendor connection, run by the {@link DeadJmsConnectionMonitor}. Its class is named
 * by the <code>ping</code> or <code>user-defined-ping</code> element of a connection and needs a
 * public no-argument constructor.
 */
public interface JmsPing
{
   /**
    * @param connection the vendor connection
    * @throws JMSException if the connection is dead
    */
   public void ping(Connection connection) throws JMSException;
}
