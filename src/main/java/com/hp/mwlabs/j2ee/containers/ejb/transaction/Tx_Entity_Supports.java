/*
 * Runs an entity bean call in whatever transaction the caller has, and begins none. setupOps
 * records the caller's transaction, possibly null, as the bean's client transaction and lets the
 * synchronization bind to it; commitOps clears that record. rollbackOps discards the bean, then
 * handles the transaction in one of two ways. It rolls back a transaction found on the thread when
 * the caller had none, or marks the caller's transaction rollback-only. It then rethrows the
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

public class Tx_Entity_Supports extends TransactionAttribute
{

    protected static Logger m_logger;
    private final static String CLASS;

    public Tx_Entity_Supports()
    {
        super.m_transAttribCode = 1;
    }

    public void commitOps(EjbBeanMarker ejbBean) throws RemoteException
    {
        Transaction tx = null;
        try
        {
            tx = super.m_tm.getTransaction();
        }
        catch(Exception e)
        {
            m_logger.debug("getTxException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "getTxException", "getTransaction raised exception {0}", e));
        }

        EntityEjbBean eb = (EntityEjbBean) ejbBean;
        eb.setClientTransaction(null);
    }

    public void setupOps(EjbBeanMarker ejbBean, int interfaceType) throws RemoteException
    {
        Transaction tx = null;
        try
        {
            tx = super.m_tm.getTransaction();
            if(tx == null)
                m_logger.info("noTx");
            else
                m_logger.info("haveTx");
        }
        catch(SystemException e)
        {
            m_logger.debug("getTxException", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "getTxException", "getTransaction raised exception {0}", e));
        }
        EntityEjbBean eb = ((TxEntityBeanProxy)ejbBean).getBean();
        eb.setClientTransaction(tx);
        (eb.getEntitySynchronization()).evaluateSynchState();
    }

    public void rollbackOps(EjbBeanMarker ejbBean, Throwable exception, int interfaceType) throws RemoteException
    {
        EntityEjbBean eb = (EntityEjbBean) ejbBean;
        // Discarded first, so the instance is dropped even if the transaction calls below fail.
        eb.discardBean();
        Transaction tx = null;
        try
        {
            tx = super.m_tm.getTransaction();
            // With no client transaction, any transaction now on the thread was not the caller's,
            // so it is rolled back and the synchronization reset. Otherwise the caller's
            // transaction is only marked rollback-only so that its owner decides the outcome.
            if(eb.getClientTransaction() == null)
            {
                if(tx != null)
                {
                    super.m_tm.rollback();
                    eb.getEntitySynchronization().reset();
                }
            } else
            {
                setRollbackOnly(tx, exception, interfaceType);
            }
        }
        catch(SystemException e)
        {
            // The failure is logged, and the call's exception is still rethrown below.
            m_logger.debug("rollbackException", e);
        }
        rethrowException(exception, interfaceType);
    }

    static {
        m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        CLASS = Tx_Entity_Supports.class.getName();
    }

}
