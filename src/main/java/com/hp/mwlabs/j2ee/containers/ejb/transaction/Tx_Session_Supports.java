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
 * Supports transaction attribute handling for a session bean: the method runs in the client's
 * transaction if it has one, else without one; the container begins and ends none.
 */
public class Tx_Session_Supports extends TransactionAttribute
{
   protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private static final String CLASS = Tx_Session_Supports.class.getName();

   public Tx_Session_Supports()
   {
      m_transAttribCode = 1;
   }

   /**
    * Keeps the client's transaction, if any, for the call.
    */
   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType) throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      SessionEjbContext ec = sb.getSessionEjbContext();
      Transaction txn = getClientTransaction();
      ec.setCommitRequired(false);
      ec.setClientTransaction(txn);
      if (txn == null)
      {
         m_logger.info("noTx");
         return;
      }
      m_logger.info("haveTx");
      if (((SessionDescriptor)sb.getDeploymentDescriptor()).isStateful())
         ec.setBeanTransaction(txn);
      ec.getSessionSynchronization().evaluateSynchState();
   }

   /**
    * Forgets the client's transaction; the client ends it.
    */
   public void commitOps(EjbBeanMarker p_ebm) throws RemoteException
   {
      ((SessionEjbBean)p_ebm).getSessionEjbContext().setClientTransaction(null);
   }

   /**
    * Discards the bean, marks the client's transaction (if any) for rollback and rethrows.
    */
   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
      throws RemoteException
   {
      SessionEjbBean sb = (SessionEjbBean)p_ebm;
      sb.discardBean();
      SessionEjbContext ec = sb.getSessionEjbContext();
      try
      {
         setRollbackOnly(ec.getClientTransaction(), p_throwable, p_methClStubType);
      }
      catch (SystemException se)
      {
         m_logger.info("rollbackException", se);
      }
      ec.setClientTransaction(null);
      rethrowException(p_throwable, p_methClStubType);
   }

   /**
    * @return the transaction of the calling thread, or null
    * @throws RemoteException if the transaction manager fails
    */
   protected Transaction getClientTransaction() throws RemoteException
   {
      try
      {
         return m_tm.getTransaction();
      }
      catch (SystemException e)
      {
         m_logger.debug("setupOpsException", e);
         throw new RemoteException(com.hp.mw.common.util.ResourceManager.getString(
            CLASS, "cantGetTx"));
      }
   }
}
