/*
 * Message-driven context for beans whose transactions the container manages. Rollback state is
 * read and set on the current transaction, obtained from the transaction manager that
 * ServiceRepository supplies, and access to a user transaction is refused. Both rollback methods
 * follow the same steps: fetch the current transaction and wrap any lookup failure in
 * EJBException, reject the call with IllegalStateException when there is no transaction, then wrap
 * a SystemException from the transaction itself in EJBException.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

public class CmtMessageDrivenContext extends MessageDrivenContext
{
   private Logger m_logger =
      LogChannelFactory.getChannel("ejbContainer").getLogger();

   private static final String CLASS = CmtMessageDrivenContext.class.getName();

      /**
       * Always throws, because under container-managed transactions the bean may not demarcate its
       * own transaction.
       */
      public UserTransaction getUserTransaction()
      {
         throw new IllegalStateException(ResourceManager.getString(CLASS, "getUserTxIllegal"));
      }

      public boolean getRollbackOnly()
      {
         Transaction tx = null;
         try {
            tx = ServiceRepository.getTransactionManager().getTransaction();
         }
         catch (Exception e) {
            throw new EJBException(ResourceManager.formatString(CLASS, "unableToGetTxException",
                                                               "Unable to get transaction: {0}",
                                                               e.toString()));
         }

         if (tx == null) {
           throw new IllegalStateException(ResourceManager.getString(CLASS, "nullTxException"));
         }

         try {
           // True only for STATUS_MARKED_ROLLBACK; a transaction that is already rolled back or
           // rolling back reports false.
           return (tx.getStatus() == Status.STATUS_MARKED_ROLLBACK);
         } catch (SystemException e) {
           throw new EJBException(ResourceManager.formatString(CLASS, "systemException",
                                                              "SystemException thrown: {0}",
                                                              e.toString()));
         }
      }

      public void setRollbackOnly()
      {
         Transaction tx = null;
         try {
            tx = ServiceRepository.getTransactionManager().getTransaction();
         }
         catch (Exception e) {
            throw new EJBException(ResourceManager.formatString(CLASS, "unableToGetTxException",
                                                              "Unable to get transaction: {0}",
                                                              e.toString()));
         }

         if (tx == null) {
           throw new IllegalStateException(ResourceManager.getString(CLASS, "nullTxException"));
         }

         try {
           // Only marks the transaction so that it can end solely in rollback; no rollback happens
           // in this call.
           tx.setRollbackOnly();
         } catch (SystemException e) {
              throw new EJBException(ResourceManager.formatString(CLASS, "systemException", "SystemException thrown: {0}",
                                     e.toString()));
         }
      }
}
