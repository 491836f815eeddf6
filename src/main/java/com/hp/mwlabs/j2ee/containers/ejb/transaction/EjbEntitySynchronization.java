/*
 * Binds one entity bean instance to the transaction it first runs in and writes its state back
 * when that transaction completes. The transaction-attribute handlers call evaluateSynchState
 * during setup. It takes the thread's transaction from the transaction manager, keeps it in the
 * inherited m_beanTx and registers this object with it. Before completion the bean is stored
 * inside its home's component context, unless it is marked removed, and a failed store marks the
 * transaction rollback-only. After completion the bean is released and the removed mark is
 * cleared.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.transaction.SystemException;

public class EjbEntitySynchronization extends EjbSynchronization {

    private EntityEjbBean m_ejbObject = null;
    /**
     * Taken from the entity descriptor by setEjbObject; left false when no bean is given or its
     * descriptor is of another type.
     */
    private boolean m_isContainerManagedPersistence = false;
    /**
     * Set when the bean is removed during the transaction so that beforeCompletion skips store();
     * afterCompletion clears it.
     */
    private boolean m_isMarkedRemoved = false;

    /**
     * Logger object.
     */
    protected static Logger m_logger;
    private final static String CLASS;
    static {
        m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        CLASS = EjbEntitySynchronization.class.getName();
    }

    public EjbEntitySynchronization()
    {
        super.m_beanTx = null;
        try {
            super.m_currentTx = super.m_tm.getTransaction();
        }
        catch(SystemException e) {
            m_logger.info("exceptionRaised", e);
        }
    }

    public EjbEntitySynchronization(EntityEjbBean ejbObject)
    {
        setEjbObject(ejbObject);
    }

    public EntityBean getSynchBean()
    {
        return (EntityBean) m_ejbObject.getBeanInstance();
    }

    public void setEjbObject(EntityEjbBean ejbObject)
    {
        if(ejbObject != null) {
            DeploymentDescriptor dd = ejbObject.getDeploymentDescriptor();
            if(dd instanceof EntityDescriptor)
                m_isContainerManagedPersistence = ((EntityDescriptor) dd).isContainerManaged();
        }
        m_ejbObject = ejbObject;
    }

    public EntityEjbBean getEjbObject()
    {
        return m_ejbObject;
    }

    public void beforeCompletion()
    {
        m_logger.enter(CLASS, "beforeCompletion");

        // The component context is set around the store so that code run by store() sees this
        // bean's context. It is unset at the end even when storing fails, because that failure is
        // caught above.
        setBeanContext();

        try
        {
            if(!m_isMarkedRemoved) {
                m_ejbObject.store();
            }
        }
        catch (Exception e)
        {
            m_logger.info("exceptionRaised", e);
            // The bean's changes are not stored, so its transaction must not commit.
            try {
                // Only the transaction this object registered with is marked; a failure to mark it
                // is logged and not rethrown.
                if(super.m_beanTx != null)
                    super.m_beanTx.setRollbackOnly();
            }
            catch(Exception se) {
                m_logger.info("exceptionRaised", se);
            }
        }

         unsetBeanContext();

    }

    public void afterCompletion(int completionStatus)
    {
        m_logger.debug("completionStatus", String.valueOf(completionStatus));
        m_ejbObject.releaseBean();
        m_isMarkedRemoved = false;
    }

    public void evaluateSynchState() throws RemoteException
    {
        m_logger.enter(CLASS, "evaluateSynchState");

        // Binds at most once. The first call in transaction T sets m_beanTx to T and registers
        // this object with T; later calls return here, so T gets a single registration. With no
        // thread transaction the bean stays unbound.
        if(super.m_beanTx != null)
            return;

        try
        {
            super.m_currentTx = super.m_tm.getTransaction();
        }
        catch(SystemException e)
        {
            m_logger.info("exceptionRaised", e);
        }

        if(super.m_currentTx == null) {
            m_logger.info("nullTransaction");
            return;
        }

        super.m_beanTx = super.m_currentTx;
        try {
            super.m_currentTx.registerSynchronization(this);
            m_logger.info("registerSynchronization");
        }
        catch(Exception e) {
            m_logger.info("registerSyncObject", e);
            throw new RemoteException(ResourceManager.formatString(CLASS, "registerSyncObject", "Container can't register synchronization Object due to exception: {0}", e));
        }
        return;
    }

    public boolean isMarkedRemoved() {
        return m_isMarkedRemoved;
    }

    public void setMarkedRemoved(boolean markedRemoved) {
        this.m_isMarkedRemoved = markedRemoved;
    }

    public boolean isInTransaction() {

          // The bean counts as in a transaction once evaluateSynchState has bound it.
          boolean inTransaction = super.m_beanTx != null;
          m_logger.debug("EjbEntitySynchronization.isInTransaction: EntityBean ",
                                     String.valueOf(inTransaction) );

          return inTransaction;
    }

    private void setBeanContext() {

         if ( m_ejbObject != null ) {
            String ejbName = m_ejbObject.getDeploymentDescriptor().getEjbName();
            if ( ejbName != null ) {
            this.m_ejbObject.getHome().setComponentJavaContext();
            }
         }
    }

    private void unsetBeanContext() {

          this.m_ejbObject.getHome().unsetComponentJavaContext();
    }
}
