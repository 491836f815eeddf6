package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import javax.jms.JMSException;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Registered with each JTA transaction a connection's sessions work in. When the transaction has
 * completed, the sessions are no longer enlisted: those of a proxy closed meanwhile are closed
 * now, and a connection that is not pooled is closed for real.
 */
public class TxSynchronization implements Synchronization
{
   public static final String CLASS = TxSynchronization.class.getName();

   /**
    * @param tx the transaction
    * @param proxy the connection proxy whose sessions work in it
    */
   public TxSynchronization(Transaction tx, JMSServiceConnectionProxy proxy)
   {
      m_tx = tx;
      m_proxy = proxy;
   }

   public void beforeCompletion()
   {
   }

   public void afterCompletion(int status)
   {
      JMSServiceConnection conn = m_proxy.getServiceConnection();
      conn.removeTxAssociation(m_tx);
      if (m_proxy.isClosed())
      {
         try
         {
            if (conn.isConnectionPooled())
               conn.closeSessions(m_proxy);
            else
               conn.close(m_proxy);
         }
         catch (JMSException e)
         {
            m_logger.warn("cantClose", e.toString());
         }
      }
   }

   private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
   private Transaction m_tx;
   private JMSServiceConnectionProxy m_proxy;
}
