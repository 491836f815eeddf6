package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import javax.jms.JMSException;

/**
 * NotSupported transaction attribute handling for a message-driven bean: the message is
 * delivered without a transaction; a transacted session is committed after it (acknowledging the
 * message) or rolled back on failure (so that it is delivered again).
 */
public class Tx_MessageDriven_NotSupported extends MessageTransactionAttribute
{
   protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private static final String CLASS = Tx_MessageDriven_NotSupported.class.getName();

   public Tx_MessageDriven_NotSupported()
   {
      m_transAttribCode = 0;
   }

   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType)
   {
   }

   public void commitOps(EjbBeanMarker p_ebm)
   {
      try
      {
         if (m_session != null && m_session.getTransacted())
            m_session.commit();
      }
      catch (JMSException e)
      {
         m_logger.warn("sessionCommitError", e.toString());
      }
   }

   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
   {
      try
      {
         if (m_session != null && m_session.getTransacted())
            m_session.rollback();
      }
      catch (JMSException e)
      {
         m_logger.warn("sessionRollbackError", e.toString());
      }
   }
}
