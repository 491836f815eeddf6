package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *  Required transaction attribute handling for a SessionBean.
 *  Specialized Session impl: it needs to deal with client tx association.
 */

public class Tx_Session_Required extends TransactionAttribute
{
   //------------------------------------------------------------------------------------------
   protected static Logger m_logger =
                        LogChannelFactory.getChannel("ejbContainer").getLogger();
   private static final String CLASS = Tx_Session_Required.class.getName();

   //------------------------------------------------------------------------------------------
   public Tx_Session_Required()
   {
      m_transAttribCode = 2;
   }

   //------------------------------------------------------------------------------------------
   /**
    * Commit a container-managed transaction.  First clear the saved
    * client tx before committing the container-managed tx.
    */
   public void commitOps(EjbBeanMarker p_ebm)
      throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sb.getSessionEjbContext();

      // Clear the client tx variable so if an
      // exception occurs (such as raised by a
      // commit failure), it won't be inadvertently
      // marked for rollback!
      ec.setClientTransaction(null);
      // The flag is true only when setupOps began the tx. A tx supplied by the client is left for
      // the client to finish.
      if( ec.isCommitRequired() )
      {
         // The flag is cleared before commit. If commit throws and rollbackOps runs, it then
         // neither rolls back nor marks a client tx, since that was cleared above.
         ec.setCommitRequired(false);
         try
         {
            // A tx marked rollback-only is rolled back rather than committed. Any other status
            // attempts a commit.
            if( m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK )
            {
               m_logger.info("comittingTx");
               m_tm.commit();
            }
            else
               m_tm.rollback();
         }
         catch( Exception e )
         {
            m_logger.debug("comittingTxException", e);
            // Every failure, including rollback and heuristic outcomes, becomes a RemoteException
            // carrying the cause's text.
            throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                   CLASS, "comittingTxException",
                   "commit raised exception {0}", e));
         }
      }
   }

   //------------------------------------------------------------------------------------------
   /**
    * Set up the operation by either using the client transaction,
    * or creating a new transaction.
    */
   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType)
      throws RemoteException
   {

      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sb.getSessionEjbContext();
      SessionDescriptor dsc =
         (SessionDescriptor)sb.getDeploymentDescriptor();

      Transaction txn = null;

      // keep an eye on this for sessions that manage their
      // own transaction...
      Transaction beanTx = ec.getBeanTransaction();

      // Get the transaction associated with the client...
      try
      {
         // This is the tx the caller propagated on this thread, or null when there is none.
         txn = m_tm.getTransaction();
      }
      catch( SystemException e )
      {
         m_logger.debug("setupOpsException", e);
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.getString(
                CLASS, "cantGetTx"));
      }

      // If the client has no transaction,
      //  create one...
      if( txn == null )
      {
         // Begin a new transaction...
         m_logger.info("beginTx");
         try
         {
            m_tm.begin();
            // The flag is set only after begin() has succeeded, so a failed begin leaves nothing
            // for commitOps to finish.
            ec.setCommitRequired(true);
         }
         catch ( NotSupportedException nse )
         {
            m_logger.debug("setupOpsException", nse);
            // begin() raises NotSupportedException when the thread already has a tx, because
            // nested transactions are not supported.
            throw new RemoteException(com.hp.mw.common.util.ResourceManager.getString(
                   CLASS, "nestedNotSupported"));
         }
         catch ( SystemException se )
         {
            m_logger.debug("cantInitTx", se);
            throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                   CLASS, "cantInitTx",
                   "Unable to initiate transaction: {0}",
                   se));
         }
      }
      // The client associated a transaction...
      else
      {
         // If stateful and client tx does not equal bean tx,
         // throw an exception!
         if ((dsc.isStateful()) &&
            (beanTx != null) &&
            (!txn.equals(beanTx)))
         {
            // A stateful bean bound to one tx cannot join a different client tx. The same tx, or
            // no earlier bean tx, passes.
            m_logger.debug("clientTxDoesntMatch");
            throw new RemoteException(com.hp.mw.common.util.ResourceManager.getString(
                   CLASS, "clientTxDoesntMatch"));
         }

         // A client tx is never committed here. commitOps only clears the saved reference.
         ec.setCommitRequired(false);

         // Keep the client tx locally.
         ec.setClientTransaction(txn);
         m_logger.info("haveTx");
      }

      // Store the bean transaction. If tx equals beanTx,
      // beanTx will simply be replaced.
      if( dsc.isStateful() )
         ec.setBeanTransaction(txn);

      // Evaluate whether or not the bean supports sync...
      ec.getSessionSynchronization().evaluateSynchState();
   }

   //------------------------------------------------------------------------------------------
   /**
    * Discard the bean, roll back or mark for rollback the
    * transaction and then rethrow the exception.
    *    container tx, no client tx -> rollback
    *    client tx                  -> mark for rollback
    *
    * @throws  java.rmi.RemoteException
    * @param   p_ebm
    * @param   p_throwable
    * @param   p_methClStubType
    */
   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
      throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean) p_ebm;

      // The bean is discarded first, so the instance is not reused even if the rollback below
      // fails.
      sb.discardBean();

      Transaction containerTransaction = null;

      try{

         containerTransaction = m_tm.getTransaction();
         // We always roll back the container transaction if an exception occurs,
         // if we created it. Otherwise the client tx is marked for rollback.
         SessionEjbContext sc = sb.getSessionEjbContext();

         if( sc.isCommitRequired() )
         {
            // The flag and the synchronization state are reset before rollback so that a later
            // commitOps does nothing for this tx.
            sc.setCommitRequired(false);
            sc.getSessionSynchronization().reset();

            if (sc.getClientTransaction() == null)
            {
               if (containerTransaction != null)
               {
                  m_logger.info("rollingBackTx");
                  // The tx is rolled back only if the thread still has one. Otherwise there is
                  // nothing to do.
                  m_tm.rollback();
               }
            }
            else
            {
               //  NOTE:  We're not calling commitOps() for this transaction
               //  we are only supposed to mark it for rollback (as required)
               //  and allow the client to call it's rollbackOps() for the
               //  transaction...  Note that there is no need to call
               //  sc.setClientTransaction(null)...

               m_logger.info("markClient");
               setRollbackOnly(containerTransaction, p_throwable, p_methClStubType);
            }
         }

         // Here we mark the client tx for rollback
         // regardless of which tx (client or container) is associated with this
         // thread.
         else if( sc.getClientTransaction() != null )
         {
            // The client's tx is only marked, never rolled back. Ending it is left to the client's
            // own handler.
            setRollbackOnly(sc.getClientTransaction(), p_throwable, p_methClStubType);
         }
      }
      catch ( SystemException se )
      {
         // We simply log errors that occur during a rollback.
          m_logger.info("rollbackException", se);
      }

      // Now throw any exceptions that we may have caught, after rollback
      // and discarding of the instance is done.
      rethrowException(p_throwable, p_methClStubType);
   }
}
