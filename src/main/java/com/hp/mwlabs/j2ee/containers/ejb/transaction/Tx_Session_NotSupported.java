package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * NotSupported transaction attribute handling
 * for a session bean.
 */

public class Tx_Session_NotSupported extends TransactionAttribute
{
   // ----------------------------------------------------------------------------
   protected static Logger m_logger =
                      LogChannelFactory.getChannel("ejbContainer").getLogger();
   private static final String CLASS = Tx_Session_NotSupported.class.getName();

   // ----------------------------------------------------------------------------
   public Tx_Session_NotSupported()
   {
      m_transAttribCode = 0;
   }

   // ----------------------------------------------------------------------------
   /*
    *  Resumes the client tx suspended in setupOps(), if any.
    */
   public void commitOps(EjbBeanMarker p_ebm)
      throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sb.getSessionEjbContext();

      // This holds what setupOps suspended, and is null when the caller had no tx.
      Transaction clientTx = ec.getClientTransaction();
      if( clientTx != null )
      {
         try
         {
            m_tm.resume(clientTx);
            m_logger.info("clientTxResumed");
            // Clearing it stops a second call, such as the one from rollbackOps after commitOps,
            // from resuming the tx twice.
            ec.setClientTransaction(null);
         }
         catch ( SystemException e )
         {
            m_logger.debug("txResumeException", e);
            throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                   CLASS, "txResumeException",
                   "Error resuming transaction {0}", e));
         }
      }
   }

   // ----------------------------------------------------------------------------
   /*
    *  Throws an exception if a stateful session bean still has a bean
    *  transaction, otherwise suspends the client tx.
    */
   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType)
      throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sb.getSessionEjbContext();
      SessionDescriptor dsc =
           (SessionDescriptor)sb.getDeploymentDescriptor();

      /*  Detecting a bean transaction for a stateful session means time to
       *  raise an exception: we're not allowed to execute on behalf of an
       *  existing tx.
       */
      if( dsc.isStateful() &&
          ec.getBeanTransaction() != null )
      {
         m_logger.debug("haveBeanTx");
         // This is thrown before anything has been suspended, so there is no client tx to restore.
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.getString(
                CLASS, "haveBeanTx"));
      }

      /*
       *  Suspend (and hold for the duration of this method invocation)
       *  the client tx.
       */
      try
      {
         // suspend() returns null without a client tx, and commitOps then skips the resume.
         ec.setClientTransaction(m_tm.suspend());

         if( ec.getClientTransaction() == null )
            m_logger.debug("noClientTx");
         else
            m_logger.debug("haveClientTx");
      }
      catch( SystemException e )
      {
         m_logger.debug("suspendException", e);
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                CLASS, "suspendException",
                "suspend raised exception {0}", e));
      }
   }

   // ----------------------------------------------------------------------------
   /**
    *  Resumes the client tx, discards the bean and rethrows the exception.
    */
   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
   throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      // The client tx is resumed first. A failed resume throws from here, before the discard and
      // the rethrow run.
      commitOps(p_ebm);
      sb.discardBean();
      rethrowException(p_throwable, p_methClStubType);
   }
}
