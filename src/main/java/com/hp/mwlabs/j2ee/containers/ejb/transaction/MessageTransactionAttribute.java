package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import javax.jms.Session;
import javax.transaction.xa.XAResource;

/**
 * A transaction attribute of a message-driven bean: it ends the work of the JMS session that
 * delivered the message.
 */
public abstract class MessageTransactionAttribute extends TransactionAttribute
{
   public static final String CLASS = MessageTransactionAttribute.class.getName();

   /**
    * @param session the JMS session that delivers the messages
    */
   public void setSession(Session session)
   {
      m_session = session;
   }

   /**
    * @param resource the XA resource of the session, enlisted in the message's transaction
    */
   public void setXAResource(XAResource resource)
   {
      m_xaResource = resource;
   }

   protected Session m_session;
   protected XAResource m_xaResource;
}
