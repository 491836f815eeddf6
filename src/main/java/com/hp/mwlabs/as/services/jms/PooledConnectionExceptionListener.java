package com.hp.mwlabs.as.services.jms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Set on each pooled vendor connection: when the vendor reports the connection broken, the
 * connection is marked invalid so that the pool drops it.
 */
public class PooledConnectionExceptionListener implements ExceptionListener
{
   public static final String CLASS = PooledConnectionExceptionListener.class.getName();

   /**
    * @param connection the pooled connection
    */
   public PooledConnectionExceptionListener(JMSServiceConnection connection)
   {
      m_connection = connection;
   }

   public void onException(JMSException e)
   {
      m_connection.setValid(false);
   }

   private JMSServiceConnection m_connection;
}
