/*
 * Runs an entity bean call outside any transaction. setupOps suspends the caller's transaction and
 * keeps it on the bean as its client transaction. It then re-evaluates the bean's synchronization,
 * which finds no thread transaction after the suspend. commitOps resumes the kept transaction and
 * resets the synchronization. rollbackOps does the same, then discards the bean and rethrows the
 * call's exception.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;

import java.rmi.RemoteException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class Tx_Entity_NotSupported extends TransactionAttribute
{

    protected static Logger m_logger;
    private final static String CLASS;

    public Tx_Entity_NotSupported()
    {
        super.m_transAttribCode = 0;
    }

    public void commitOps(EjbBeanMarker ejbBean) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;

        // If there is a client transaction, resume it
        if(eb.getClientTransaction() != null)
        {
            try
            {
                super.m_tm.resume(eb.getClientTransaction());
                m_logger.info("clientTxResumed");
                // Cleared only after a successful resume, so the same transaction is not resumed
                // twice.
                eb.setClientTransaction(null);
            }
            catch(SystemException e)
            {
                m_logger.debug("txResumeException", e);
                throw new RemoteException(ResourceManager.formatString(CLASS, "txResumeException", "Error resuming transaction {0}", e));
            }
        }

        eb.getEntitySynchronization().reset();
    }

    public void setupOps(EjbBeanMarker ejbBean, int interfaceType) throws RemoteException
    {
        Transaction tx = null;

        try
        {
            tx = super.m_tm.suspend();
            if(tx == null)
                m_logger.info("noTx");
            else
                m_logger.info("haveTx");
        }
        catch(SystemException e)
        {
            m_logger.debug("suspendException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "suspendException", "suspend raised exception {0}", e));
        }

        // setupOps receives the proxy and unwraps the bean from it, while commitOps and
        // rollbackOps receive the bean itself.
        EntityEjbBean eb = ((TxEntityBeanProxy)ejbBean).getBean();
        eb.setClientTransaction(tx);
        (eb.getEntitySynchronization()).evaluateSynchState();
    }

    public void rollbackOps(EjbBeanMarker ejbBean, Throwable exception, int interfaceType) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;
        // commitOps runs first so the caller's transaction is back on the thread before the bean
        // is discarded and the exception rethrown; if resuming fails, its RemoteException replaces
        // the original one.
        commitOps(ejbBean);
        eb.discardBean();
        rethrowException(exception, interfaceType);
    }
    static {
        m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        CLASS = Tx_Entity_NotSupported.class.getName();
    }

}
