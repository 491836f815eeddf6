package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *  Performs bean managed transaction processing for a session bean.  This involves keeping track
 *  of any transactions that the client has associated with a thread of execution, to be resumed
 *  upon return from the bean method.  This also involves making sure that a bean that initiated a
 *  transaction commits it before returning, in a stateless session bean.
 */

public class Tx_Session_BeanManaged extends TransactionAttribute
{
   // ------------------------------------------------------------------
   protected static Logger m_logger =
                     LogChannelFactory.getChannel("ejbContainer").getLogger();
   private static final String CLASS = Tx_Session_BeanManaged.class.getName();


   // ----------------------------------------------------------------------------
   /**
    *  Constructs the BeanManaged transaction attribute.
    */
   public Tx_Session_BeanManaged()
   {
      m_transAttribCode = 6;
   }

   // ----------------------------------------------------------------------------
   /**
    * Check to assure that a stateless session bean has commited any trans-
    * actions it initiated before returning.
    */
   public void commitOps(EjbBeanMarker p_ebm) throws RemoteException
   {
      SessionEjbBean sessionEjbBean =
                         (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sessionEjbBean.getSessionEjbContext();
      SessionDescriptor dsc =
          (SessionDescriptor)sessionEjbBean.getDeploymentDescriptor();
      try
      {
         // A stateful bean's tx may outlive the call. It is detached from the thread and saved, so
         // the next setupOps can resume it.
         if( dsc.isStateful() )
         {
            // Suspend the transaction, if any,
            // tied to this thread and keep it as the bean transaction.
            ec.setBeanTransaction(m_tm.suspend());
            if( ec.getBeanTransaction() != null )
               m_logger.info("txSuspended");
            else
               m_logger.info("noAssociatedTx");
         }
         else
         {
            // The flag is set in setupOps only for stateless beans. It is cleared before the check
            // so that no stale flag survives a throw.
            if( ec.isCommitRequired() )
            {
               ec.setCommitRequired(false);
               Transaction tx = m_tm.getTransaction();
               if( tx != null )
               {
                  // The client tx was suspended in setupOps, so any tx still on the thread is one
                  // the bean began. It is rolled back and the instance discarded before the error
                  // is reported.
                  m_tm.rollback();
                  sessionEjbBean.discardBean();
                  // The finally block still runs, so the client tx is resumed before this
                  // exception reaches the caller.
                  throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                                                      CLASS, "txInitiatedError",
                                                      "A bean managed transaction was initiated without being committed in the stateless session bean {0}",
                                                      dsc.getEjbName()));
               }
            }
         }
      }
      catch( SystemException e )
      {
         m_logger.debug("cantResumeTx", e);
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                CLASS, "cantResumeTx",
                "Error resuming transaction: {0}", e));
      }
      finally
      {
         // Restore client tx unconditionally.
         restoreClientTransaction(sessionEjbBean);
      }
   }


   // ----------------------------------------------------------------------------
   /**
    *  Suspends the current transaction if one exists on this thread, and resumes
    *  the bean transaction if one exists.
    */
   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType)
      throws RemoteException
   {
      SessionEjbBean sessionEjbBean =
                     (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sessionEjbBean.getSessionEjbContext();
      SessionDescriptor dsc =
           (SessionDescriptor)sessionEjbBean.getDeploymentDescriptor();
      try
      {
         // Suspend any transaction associated with this thread and save it.
         ec.setClientTransaction(m_tm.suspend());

         if( ec.getClientTransaction() == null )
            m_logger.info("noTx");
         else
            m_logger.info("haveTx");

         // A stateless bean must finish its tx before returning, so commitOps is told to check. A
         // stateful bean instead gets back the tx it left open on an earlier call.
         if( dsc.isStateless() )
         {
            // Force a commit check at return time.
            ec.setCommitRequired(true);
         }
         else if( ec.getBeanTransaction() != null )
         {
            m_logger.info("beanTxExists");
            // Resume the transaction the stateful bean left open.
            m_tm.resume(ec.getBeanTransaction());
            m_logger.info("beanTxResumed");
         }
      }
      catch( SystemException e )
      {
         m_logger.debug("txException", e);
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                CLASS, "txException",
                "exception raised during suspend or resume: {0}", e));
      }
      catch( InvalidTransactionException e )
      {
         // Suspend and resume failures map to the same message key as SystemException.
         m_logger.debug("txException", e);
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.formatString(
                CLASS, "txException",
                "exception raised during suspend or resume: {0}", e));
      }
   }


   // ----------------------------------------------------------------------------
   /**
    *  Rolls back the bean's tx if it did not commit it before throwing an exc-
    *  eption, so that no thread stays bound to it.  Note: we never mark the client's tx for rollback. And we let the
    *  client tx attribute handler do the error handling.
    */
   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
      throws RemoteException
   {
      SessionEjbBean sessionEjbBean = null;
      try
      {
         sessionEjbBean = (SessionEjbBean)p_ebm;

         // Roll back the session bean's tx, if it didn't
         // preemptively commit it.
         Transaction tobj = null;
         try{
            // The client tx was suspended in setupOps, so only the bean's own tx can be on the
            // thread here. The client tx is never marked.
            tobj = m_tm.getTransaction();
            if( tobj != null )
               m_tm.rollback();
         }
         catch( SystemException se ) 
         {
            // A failure to mark the tx is only logged, and the original throwable is still passed
            // on.
            m_logger.debug("rollbackTxException", se);
         } 

         // Pass through to the next level.
         rethrowException(p_throwable, p_methClStubType);
      }
      finally{

         // This runs even when rethrowException throws. On every path the client tx is resumed
         // first and the bean discarded after.
         restoreClientTransaction(sessionEjbBean);
         sessionEjbBean.discardBean();
      }
   }

   // -------------------------------------------------------------------------
   private void restoreClientTransaction( SessionEjbBean sb )
   {
      // Resume a client tx if one exists.
      SessionEjbContext sc = sb.getSessionEjbContext();
      Transaction clientTx = sc.getClientTransaction();
      if( clientTx != null )
      {
         try
         {
            m_tm.resume(clientTx);
            m_logger.info("clientTxResumed");
            // The reference is cleared only after a successful resume. After a failure it stays
            // set.
            sc.setClientTransaction(null);
         }
         catch ( SystemException se )
         {
            m_logger.debug("cantResumeTx", se);
            // EJBException is unchecked because the method declares nothing. When thrown from a
            // caller's finally block, it replaces any exception already in flight.
            throw new EJBException(com.hp.mw.common.util.ResourceManager.formatString(
                   CLASS, "cantResumeTx",
                   "Error resuming transaction: {0}", se));
         }
         catch ( InvalidTransactionException ite )
         {
            m_logger.debug("cantResumeTx", ite);
            throw new EJBException(com.hp.mw.common.util.ResourceManager.formatString(
                   CLASS, "cantResumeTx",
                   "Error resuming transaction: {0}", ite));
         }
      }
      else
      {
         // No client tx.
         m_logger.debug("noResumeTx");
      }
   }
}
