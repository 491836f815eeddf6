package com.hp.mwlabs.as.services.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The ping of any JMS vendor: opens and closes a session and a temporary queue on the
 * connection, which fails once the broker is gone.
 */
public class GenericJmsPing implements JmsPing
{
   public static final String CLASS = GenericJmsPing.class.getName();

   public void ping(Connection connection) throws JMSException
   {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      try
      {
         session.createTemporaryQueue().delete();
      }
      finally
      {
         session.close();
      }
   }
}
