/*
 * Runs each message delivery to a message-driven bean inside a new container transaction. setupOps
 * begins a JTA transaction on the current thread through the inherited m_tm and enlists the
 * inherited m_xaResource in it. On return, commitOps commits that transaction, or rolls it back if
 * it was marked rollback-only. rollbackOps rolls it back, or falls back to marking it
 * rollback-only. setupOps must run first, since commitOps and rollbackOps act on whatever
 * transaction is bound to the thread.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;

import javax.jms.JMSException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *  Required transaction attribute handling for a MessageDrivenBean.
 */

public class Tx_MessageDriven_Required extends MessageTransactionAttribute
{
   //--------------------------------------------------------------------
   private static Logger m_logger =
         LogChannelFactory.getChannel("ejbContainer").getLogger();

   /**
    * Used as the resource key prefix when the exception messages below are looked up or formatted.
    */
   private static final String CLASS = Tx_MessageDriven_Required.class.getName();


   //--------------------------------------------------------------------
   public Tx_MessageDriven_Required()
   {
      // Same attribute code that the session Required handler stores.
      m_transAttribCode = 2;
   }


   //--------------------------------------------------------------------
   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType)
   {
      Transaction tx = null;

      // Initiate a transaction to be associated with this message...
      try
      {
         // Name the current thread with its hash value, so that the lines from this
         // thread in the server log can be associated with the onMessage() call...
         Thread t = Thread.currentThread();
         // The new name is the hash code as a decimal string, so log lines from this thread can be
         // matched to one message.
         t.setName(t.hashCode()+"");

         m_logger.debug("beginTx");
         m_tm.begin();
         // Reads back the transaction just begun so the JMS resource can be enlisted in it; a null
         // result is handled after the try block.
         tx = m_tm.getTransaction();

      }
      catch ( Exception e )
      {
         e.printStackTrace();
         m_logger.error("cantInitiateTx", e);
         //  rollback the local transaction
         try{
            // If begin fails, the JMS session's local work is rolled back before the failure is
            // reported.
            m_session.rollback();
         }
         catch(JMSException jmse){
            m_logger.error("unableToRollbackLocalTx", jmse.toString());
         }
         // setupOps declares no checked exceptions, so this exception type must be unchecked for
         // it to propagate.
         throw new EjbContainerSystemException(
            com.hp.mw.common.util.ResourceManager.formatString(
               CLASS, "cantInitiateTx",
               "Unable to initiate transaction for MDB with Tx attribute of Required: {0}",
               e.toString()) );
      }

      // Check the null case...
      if( tx != null )
      {
         // Enlisting ties the JMS resource's work to the outcome of this transaction.
         enlistResourceWithTM(tx);
      }
      else
      {
         m_logger.error("TxIsNull");
         throw new EjbContainerSystemException(
            com.hp.mw.common.util.ResourceManager.getString(CLASS,"TxIsNull") );
      }
   }


   //--------------------------------------------------------------------
   public void commitOps(EjbBeanMarker p_ebm)
   {
      // Commit the transaction...
      try{
         // Only the marked-rollback status diverts to rollback; every other status goes to commit.
         if( m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK ){
            m_logger.info("committingTx");
            m_tm.commit();
         }
         else{

            m_logger.info("rollingBack");
            // Passing null and -1 is harmless, because rollbackOps ignores both and never
            // rethrows.
            rollbackOps(p_ebm, null, -1);
         }
     }
     catch ( SystemException se ) {
         m_logger.warn("systemException", se.toString());
         // Only a SystemException leads to a rollback attempt; the other failures below are just
         // logged, so commitOps never throws.
         rollbackOps(p_ebm, se, -1);
     }
     catch ( HeuristicMixedException hme ) {
         m_logger.warn("heuristicMixedException", hme);
     }
     catch ( HeuristicRollbackException hre ) {
         m_logger.warn("heuristicRollbackException", hre.toString());
     }
     catch ( RollbackException re ) {
         m_logger.warn("rollbackException", re.toString());
     }
     catch ( Throwable t ) {
         m_logger.warn("unknownException", t.toString());
     }
   }


   //--------------------------------------------------------------------
   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
   {
      try{

         m_logger.info("rollingBackContainerTx");
         // The incoming throwable is not rethrown here; only the transaction is undone.
         m_tm.rollback();
      }
      catch ( SystemException se ) {
         m_logger.warn("systemExceptionOnRollback", se.toString());

         // In the case that the transaction could not be rolled back
         // the transaction is marked for rollback only...
         try{
            // If rollback itself fails, marking rollback-only keeps the transaction from
            // committing later.
            m_tm.getTransaction().setRollbackOnly();
         }
         catch( Throwable t ){
            m_logger.warn("unableToSetRollbackOnly", t.toString());
         }
      }
   }


   //-------------------------------------------------------------------
   private void enlistResourceWithTM(Transaction p_tobj)
   {
      // Enlist the JMS resource...
      try{
         m_logger.info("registeringResource");
         p_tobj.enlistResource(m_xaResource);
      }
      catch( Throwable t ){
         // Could not enlist the resouce with the TM, so rollback the newly created tx...
         m_logger.warn("cantEnlist", t.toString());
         // Rolls back the transaction begun in setupOps before reporting the failure; a null bean
         // is accepted because rollbackOps never reads it.
         rollbackOps(null, t, -1);

         throw new EjbContainerSystemException(
            com.hp.mw.common.util.ResourceManager.formatString(
               CLASS, "cantEnlist",
               "Unable to enlist the JMS resource with the TM for MDB with Tx attribute of Required: {0}",
               t.toString()) );
      }
   }
}
