/*
 * Runs an entity bean call in the caller's transaction, or in one the container begins when the
 * caller has none. Only the outermost call on the bean, seen as a call count of zero, records
 * whether the container owns the transaction. commitOps commits or rolls back an owned transaction
 * once that count is back at zero, and leaves a caller's transaction alone. rollbackOps discards
 * the bean, then either rolls back the transaction or marks it rollback-only, and rethrows the
 * call's exception.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class Tx_Entity_Required extends TransactionAttribute
{

    protected static Logger m_logger;
    private final static String CLASS;

    public Tx_Entity_Required()
    {
        super.m_transAttribCode = 2;
    }

    public void commitOps(EjbBeanMarker ejbBean) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;
        Transaction tx = null;
        try {
            tx = super.m_tm.getTransaction();
        }
        catch(SystemException e) {
            m_logger.debug("getTxException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "getTxException", "getTransaction raised exception {0}", e));
        }
        
        // For example, a call with no caller transaction begins T in setupOps with commit required
        // set, and T is committed here once the call count returns to zero. With a caller
        // transaction C the flag is false, so C is left for its owner. The flag is cleared before
        // committing so that a failed commit is not attempted again.
        if(eb.isCommitRequired() && eb.getCallCount() == 0) {
            eb.setCommitRequired(false);
            try {
                // A transaction marked rollback-only is rolled back
                // instead of committed.
                if(super.m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                    m_logger.info("comittingTx");
                    super.m_tm.commit();
                } else {
                    super.m_tm.rollback();
                }
            }
            catch(Exception e) {
                m_logger.debug("comittingTxException", e);
                throw new RemoteException(ResourceManager.formatString(CLASS, "comittingTxException", "commit raised exception {0}", e));
            }
        }
        // The client transaction is cleared whether or not this call owned the transaction.
        eb.setClientTransaction(null);
    }

    public void setupOps(EjbBeanMarker ejbBean, int interfaceType) throws RemoteException
    {
        Transaction tx = null;
        Transaction callTx = null;
        try
        {
            tx = super.m_tm.getTransaction();
            if(tx == null) {
                m_logger.info("noTx");
                super.m_tm.begin();
                callTx = super.m_tm.getTransaction();
            } else {
                m_logger.info("haveTx");
                callTx = tx;
            }
        }
        catch(NotSupportedException e)
        {
            m_logger.debug("setupOpsException", e);
            throw new RemoteException(ResourceManager.getString(CLASS, "nestedNotSupported"));
        }
        catch(SystemException e)
        {
            m_logger.debug("setupOpsException", e);
            throw new RemoteException(ResourceManager.getString(CLASS, "cantGetTx"));
        }
        EntityEjbBean eb = ((TxEntityBeanProxy)ejbBean).getBean();

        // Only the outermost call records ownership. Commit is required exactly when no caller
        // transaction existed and one was begun above. Re-entrant calls keep the outer call's
        // settings.
        if(eb.getCallCount() == 0) {
            eb.setCommitRequired(tx == null);
            eb.setClientTransaction(tx);
            (eb.getEntitySynchronization()).evaluateSynchState();
        }
    }

    public void rollbackOps(EjbBeanMarker ejbBean, Throwable exception, int interfaceType) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;

        // A bean that is already discarded returns here without touching the transaction and
        // without rethrowing the exception.
        if(eb.isDiscarded())
            return;
        eb.discardBean();
        Transaction tx = null;
        try
        {
            tx = super.m_tm.getTransaction();
            // An owned transaction is rolled back outright and the synchronization reset, while a
            // caller's transaction is only marked rollback-only so that its owner decides the
            // outcome. A SystemException along the way is logged, and the call's exception is
            // still rethrown.
            if(eb.isCommitRequired())
            {
                eb.setCommitRequired(false);
                eb.getEntitySynchronization().reset();
                if(eb.getClientTransaction() == null)
                {
                    if(tx != null)
                    {
                        super.m_tm.rollback();
                    }
                } else
                {
                    setRollbackOnly(tx, exception, interfaceType);
                }
            } else
            {
                if(eb.getClientTransaction() != null)
                    setRollbackOnly(eb.getClientTransaction(), exception, interfaceType);
            }
        }
        catch(SystemException e)
        {
            m_logger.debug("rollbackException", e);
        }
        rethrowException(exception, interfaceType);
    }
    static {
        m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        CLASS = Tx_Entity_Required.class.getName();
    }

}
