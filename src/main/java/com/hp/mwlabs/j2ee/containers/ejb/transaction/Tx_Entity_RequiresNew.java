/*
 * Runs each entity bean call in a new transaction of its own. setupOps suspends the caller's
 * transaction and begins a new one. It keeps the suspended one on the bean as its client
 * transaction, with commit required set, and registers the bean's synchronization with the new
 * transaction. commitOps commits or rolls back the new transaction, then resumes the caller's.
 * rollbackOps rolls the new one back, resumes the caller's, discards the bean and rethrows the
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

public class Tx_Entity_RequiresNew extends TransactionAttribute
{

    protected static Logger m_logger;
    private final static String CLASS;

    public Tx_Entity_RequiresNew()
    {
        super.m_transAttribCode = 3;
    }

    public void commitOps(EjbBeanMarker ejbBean) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;
        // Read before committing, because the caller's transaction must be put back on the thread
        // afterwards. For example, with caller transaction C and new transaction N, N is committed
        // here and C is resumed below.
        Transaction origTx = eb.getClientTransaction();
        RemoteException failure = null;
        if(eb.isCommitRequired())
        {
            eb.setCommitRequired(false);
            try
            {
                // A transaction marked rollback-only is rolled back instead of
                // committed.
                if(super.m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK)
                {
                    m_logger.info("commitTx");
                    super.m_tm.commit();
                } else
                {
                    super.m_tm.rollback();
                }
            }
            catch(Exception e)
            {
                m_logger.info("commitTxException", e);
                // Thrown once the caller's transaction is resumed: a failed commit leaves the
                // thread without a transaction too.
                failure = new RemoteException(ResourceManager.formatString(CLASS, "commitTxException", "commit raised exception {0}", e));
            }
        }
        if(origTx != null)
            try
            {
                super.m_tm.resume(origTx);
                m_logger.info("clientTxResumed");
                eb.setClientTransaction(null);
            }
            catch(SystemException e)
            {
                m_logger.debug("resumeTxException", e);
                throw new RemoteException(ResourceManager.formatString(CLASS, "resumeTxException", "Error resuming transaction: {0}", e));
            }
        // A resume failure is thrown first and takes the place of any deferred commit failure.
        if(failure != null)
            throw failure;
    }

    public void setupOps(EjbBeanMarker ejbBean, int interfaceType) throws RemoteException
    {
        Transaction origTx = null;
        try
        {
            origTx = super.m_tm.suspend();
            m_logger.info("noTx");
        }
        catch(SystemException e)
        {
            // origTx is still null here because suspend threw, so this clears any client
            // transaction left on the bean.
            EntityEjbBean eb = ((TxEntityBeanProxy)ejbBean).getBean();
            eb.setClientTransaction(origTx);
            m_logger.debug("suspendTxException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "suspendTxException", "suspend raised exception: {0}", e));
        }
        try
        {
            // evaluateSynchState runs after begin, so it binds the bean to the new transaction. If
            // begin fails, the suspended transaction is resumed in the catch blocks below rather
            // than being left on the bean.
            super.m_tm.begin();
            EntityEjbBean eb = ((TxEntityBeanProxy)ejbBean).getBean();
            eb.setClientTransaction(origTx);
            eb.setCommitRequired(true);
            ( eb.getEntitySynchronization()).evaluateSynchState();

        }
        catch(NotSupportedException e)
        {
            resumeClientTransaction(origTx);
            m_logger.debug("setupOpsException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "setupOpsException", "exception raised: {0}", e));
        }
        catch(SystemException e)
        {
            resumeClientTransaction(origTx);
            m_logger.debug("setupOpsException", e);
            throw new RemoteException(ResourceManager.getString(CLASS, "cantStartTx"));
        }
    }

    public void rollbackOps(EjbBeanMarker ejbBean, Throwable exception, int interfaceType) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;
        Transaction tx = null;
        try
        {
            tx = super.m_tm.getTransaction();
            Transaction clientTx = eb.getClientTransaction();
            // Only a transaction still on the thread is rolled back, and the caller's transaction
            // is resumed afterwards. A SystemException skips the rest of the block and is only
            // logged.
            if(tx != null)
            {
                super.m_tm.rollback();
                eb.getEntitySynchronization().reset();
            }
            if(clientTx != null)
                super.m_tm.resume(clientTx);
        }
        catch(SystemException e)
        {
            m_logger.debug("rollbackException", e);
        }
        eb.discardBean();
        rethrowException(exception, interfaceType);
    }
    /**
     * Gives the caller back the transaction that setupOps suspended when no new one could be
     * begun; no bean holds it yet, so nothing else would resume it.
     */
    private void resumeClientTransaction(Transaction origTx)
    {
        if(origTx != null)
            try
            {
                // Failures are logged and swallowed, so the setup error is the one the caller
                // sees.
                super.m_tm.resume(origTx);
            }
            catch(Exception e)
            {
                m_logger.debug("resumeTxException", e);
            }
    }

    static {
        m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        CLASS = Tx_Entity_RequiresNew.class.getName();
    }

}
