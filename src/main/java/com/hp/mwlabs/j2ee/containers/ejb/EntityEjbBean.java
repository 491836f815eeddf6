package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbEntitySynchronization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *
 * This is the implementation of the container side runtime EJB object for EntityBean.
 *
 */
public abstract class EntityEjbBean extends EjbBean {

    protected boolean m_isCreate = false;
    protected Object m_primKey;
    protected IEntityCmpWrapper m_wrapper;
    protected int m_callCount = 0;
    protected boolean m_destroyBean = false;
    protected boolean m_accessible = true;
    private boolean m_firstAccess = false;
    /**
     * Being transient, the client transaction is not serialized; after readObject it is null.
     */
    private transient Transaction m_clientTx = null;
    private boolean m_mustBeCommitted = false;
    private EjbEntitySynchronization m_synchro = null;

    public IEntityCmpWrapper getCmpWrapper() {
        return m_wrapper;
    }

    public void setCmpWrapper(IEntityCmpWrapper wrapper) {
        m_wrapper = wrapper;
    }

    /**
    * Compares a reference to this bean with another reference.
    *
    * @return true if the references refer to the same bean.
    * @param obj to be compared with.
    */
    public boolean isIdentical(EJBObject obj)
            throws RemoteException {
        m_logger.info("isIdenticalObjectInfo", obj);
        return super.m_home.getTransportReferenceGenerator().isIdentical(obj, this);
    }

    /**
    * Compares a reference to this bean with another reference.
    *
    * @return true if the references refer to the same bean.
    * @param obj to be compared with.
    */
    public boolean isIdentical(EJBLocalObject obj)
            throws EJBException {
        // A null reference is never identical.
        if(obj == null) {
            return false;
        }
        if(obj.equals(this)) {
            return true;
        }
        // Otherwise identity rests on primary key equality, so distinct references with equal keys
        // count as identical.
        m_logger.info("isIdenticalPKInfo", obj.getPrimaryKey().toString());
        return m_primKey.equals(obj.getPrimaryKey());
    }

    /**
    * Removes this bean. Only invoked by EJB clients.
    */
    public void remove(int interfaceType)
        throws RemoteException, RemoveException {
        m_logger.enter(CLASS, "remove");
        preInvokeMethod(interfaceType);
        try {
            beanRemove();
            // Only a removal that happened ends the entity: every later call is then refused by
            // preInvokeMethod with NoSuchObjectException.
            getEntitySynchronization().setMarkedRemoved(true);
            m_accessible = false;
        } catch (RemoteException e) {
            m_logger.warn("ejbRemoveException", e);
            throw new RemoveException(
              ResourceManager.formatString
              (CLASS, "ejbRemoveException",
                  "bean's ejbRemove raised exception: {0}",
                  e.toString())
              );
        } catch (RuntimeException e) {
            m_logger.warn("ejbRemoveException", e);
            throw new RemoveException(
              ResourceManager.formatString
              (CLASS, "ejbRemoveException",
                  "bean's ejbRemove raised exception: {0}",
                  e.toString())
              );
        }
    }

    /**
    * Get the transport representation of a handle.
    *
    * @return EjbHandle the transport representation of a handle.
    */
    public EjbHandle hpmw_getHandle()
            throws RemoteException {
        EntityEjbHome home = (EntityEjbHome) getHomeImplementation();
        try {
            // The handle pairs the remote reference for this key with the remote interface class,
            // loaded through the EJB class loader.
            return new EjbHandle(home.getRemoteForClient(m_primKey),
               home.getEjbClassLoader().loadClass
                 (home.getDeploymentDescriptor().getRemote())
                 );
        } catch(ClassNotFoundException e) {
            throw new RemoteException(e.toString());
        }
    }

    public boolean isReadOnly() {
        return getHome().isReadOnly();
   }

    public boolean isCreate() {
        return m_isCreate;
    }

    public void setCreate(boolean create) {
        m_isCreate = create;
    }

    /**
    * Interposes to the instance container to be sure that things are ok.
    *
    * @param methodName is description of the called method by its
    * signature in not localized English text.
    * @param methodParams is java string array containing names of the
    * parameters types.
    */
    public EntityBean onBeforeMethod(String methodName,
       String[] methodParams, int interfaceType) throws RemoteException {
        // The count goes up before preInvokeMethod so the reentrance check sees calls already in
        // progress. A first call makes it 1 and passes. A nested call on the same bean makes it 2
        // and is refused unless the descriptor allows reentrance. onAfterMethod lowers it again.
        m_callCount++;
        preInvokeMethod(interfaceType);
        return (EntityBean) super.m_eBean;
    }

    /**
    * Checks that the bean may be invoked and loads its data on first access.
    *
    * @param interfaceType whether the call came through the remote or
    * the local interface.
    */
    public void preInvokeMethod(int interfaceType) throws RemoteException {
        // A removed bean is refused here, before the reentrance check and before any load is
        // tried.
        if (!m_accessible)
            throw new NoSuchObjectException
              (ResourceManager.getString(CLASS, "objectRemoved"));
        checkForReentrance();
        // If load fails, the flags below are not cleared, so the next call tries the load again.
        if(getFirstAccess()) { // to be done whenever invoking a business method
            try {
                load();
            } catch(NoSuchEntityException e) {
                // The remote interface (1) and the remote home (3) get NoSuchObjectException;
                // the local ones the local NoSuchObjectLocalException.
                if(interfaceType == 1 || interfaceType == 3) { // remote interface or home
                    throw new NoSuchObjectException(e.toString());
                } else {
                    throw new NoSuchObjectLocalException(e.toString());
                }
            }
        }
        setFirstAccess(false);
        // Clearing the create flag after the first call lets store() write the bean from then on.
        setCreate(false);
    }

    /**
    * Provides the post processing once a remove method has been called:
    * unsets the entity context within the component java context.
    */
    protected void processRemove() {
        // unsetEntityContext runs inside the component java context. Its exceptions are only
        // logged, so the removal goes on and the context is always unset.
        super.m_home.setComponentJavaContext();
        try {
            beanUnsetContext();
        } catch (Exception e) {
            m_logger.warn("invokeEjbRemoveException", e);
        } finally {
            super.m_home.unsetComponentJavaContext();
        }
    }

    /**
    * Creates the entity bean instance from the bean class of the home.
    *
    * @return the new entity bean instance.
    */
    public EntityBean createEntityBean() throws RemoteException {
        m_logger.enter(CLASS, "createEntityBean");
        String className = null;
        EntityBean eb = null;
        Class beanClass = null;
        try {
            ClassLoader classLoader = super.m_home.getEjbClassLoader();
            className = ((EntityEjbHome) super.m_home).getBeanClassName(0);
            beanClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            m_logger.warn("createEntityBeanException", e.toString());
            throw new RemoteException(
              ResourceManager.formatString
              (CLASS, "createEntityBeanException",
                "exception raised: {0}", e.toString())
                );
        } catch (Exception e) {
            m_logger.warn("createEntityBeanException", e.toString());
            throw new RemoteException(
              ResourceManager.formatString
              (CLASS, "createEntityBeanException",
                "exception raised: {0}", e.toString())
                );
        }
        try {
            eb = (EntityBean) beanClass.newInstance();
            // The bean is recorded only after it has been created successfully.
            super.m_eBean = eb;
            return eb;
        } catch (InstantiationException e) {
            m_logger.warn("entityEjbBeanInstantiateError");
            throw new RemoteException(ResourceManager.getString
              (CLASS, "entityEjbBeanInstantiateError"), e);
        } catch (IllegalAccessException e) {
            m_logger.warn("entityEjbBeanInstantiateError");
            throw new RemoteException(ResourceManager.getString
              (CLASS, "entityEjbBeanInstantiateError"), e);
        }
    }

    /**
    * Creates and fills the context for the remote bean created.
    *
    * @return the entity bean context
    */
    public EntityEjbContext createContext() throws RemoteException {
        m_logger.enter(CLASS, "createContext");
        EntityEjbContext ec = ((EntityEjbHome) super.m_home).createContext();
        setContext(ec);
        setContext();
        return ec;
    }

    /**
    * Sets the context retrieved for the remote bean created.
    *
    * @param ec is the entity bean context.
    */
    public void setContext(EntityEjbContext ec) throws RemoteException {
        ec.hpmw_setEjbObject(this);
        super.m_context = ec;
    }

     /**
    * Passes the context to the bean's setEntityContext, called
    * within the ComponentJavaContext.
    *
    * A propagated transaction is suspended for the call and
    * resumed afterwards.
    */
    public void setContext() throws RemoteException {
        m_logger.enter(CLASS, "setContext");
        EntityBean eb = (EntityBean) super.m_eBean;
        EntityEjbContext ec = (EntityEjbContext) super.m_context;
        // setEntityContext has no client caller, so security checks stay off until the finally
        // block turns them back on.
        ec.allowSecurityChecks(false);  // can't check client
        super.m_home.setComponentJavaContext();
        try {
            // suspend returns null when no transaction is associated, so resume is only called
            // when one was saved. This keeps setEntityContext out of the caller's transaction.
            Transaction saveTx = super.m_tm.suspend();
            try {
                eb.setEntityContext(ec);
            } finally {
                if(saveTx != null)
                    super.m_tm.resume(saveTx);
            }
            super.m_discardedBean = false;
        } catch (javax.transaction.SystemException e) {
            throw new RemoteException(
              ResourceManager.formatString(
                CLASS,
                "errorSuspendingTx",
                "Error suspending transaction for setEntityContext method call: {0}",
                e.toString()
                )
              );
        } finally {
            super.m_home.unsetComponentJavaContext();
            ec.allowSecurityChecks(true);
        }
    }

    /**
    * Interposes to the instance container to enable resource release
    * at the appropriate time.
    *
    * @param methodName is description of the called method by its
    * signature in not localized English text.
    * @param methodParams is java string array containing names of the
    * parameters types.
    * @returns always true.
    */
    public boolean onAfterMethod(String methodName,
           String[] methodParams, int interfaceType) throws RemoteException {
        // This always returns true; it only balances the increment in onBeforeMethod.
        m_callCount--;
        return true;
    }

    /**
    *
    * Gets the primary key of the bean, or null if it has not been set.
    */
    public Object getPrimaryKey()
            throws RemoteException {
        return m_primKey;
    }

    /**
    *
    * Sets the primary key of the bean.
    *
    * @param primKey is the primary key for the bean.
    */
    public void setPrimaryKey(Object primKey) {
        m_primKey = primKey;
    }

    /**
    * Gets the primary key of the bean.
    *
    * @returns the primary key
    */
    public Object hpmw_getPrimaryKey() {
        return m_primKey;
    }

    public EntityEjbHome getHome() {
        return (EntityEjbHome) super.m_home;
    }

    /**
    * Returns a bean to the state where the setEntityContext method has not
    * been called and there is no activation state to the bean.
    */
    public void resetBean() {
        // The primary key, the CMP wrapper and the first-access flag are left unchanged.
        m_isCreate = false;
        m_callCount = 0;           // first method called sets this to one
        super.m_discardedBean = false;     // clean slate
        m_destroyBean = false;     // no exception has been raised
        super.m_ejbHandle = null;
        m_accessible = true;
        setDelegator(null);
        m_clientTx = null;
        m_mustBeCommitted = false;
        // Dropping the synchronization lets the next use create a fresh one through
        // getEntitySynchronization.
        m_synchro = null;
    }

    /**
    * Returns the bean to the available pool of instances.
    */
    public void releaseBean() {
        m_logger.enter(CLASS, "releaseBean");
        try {
            getHome().removeInstanceContainerImpl(this);
        } catch (RemoteException rEx) {
            m_logger.warn("releaseBeanRemoveError", rEx);
        }
    }

    /**
    * Sets the ability to access a bean.
    */
    public void setAccessible(boolean access) {
        m_accessible = access;
    }

    public boolean getAccessible() {
        return m_accessible;
    }

    /**
    * Marks the bean as discarded and as removed from its synchronization.
    */
    public void discardBean() {
        m_accessible = true;    // cannot be discarded pool instance
        super.m_discardedBean = true;
        // This creates a synchronization if the bean has none yet.
        getEntitySynchronization().setMarkedRemoved(true);
    }

    /**
    * Returns whether the bean has been indicated as to be destroyed.
    */
    public boolean destroyBean() {
        return m_destroyBean;
    }

    /**
    * Action reading an object (for the bean)
    *
    * @param ois is the object input stream where to read
    * @exception java.io.IOException if the read fails
    */
    private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException,
    java.lang.ClassNotFoundException {
        m_logger.info("readObjectSetting");
        // Only non-transient fields are restored; m_clientTx stays null.
        ois.defaultReadObject();
    }

    /**
    * [START] Exception handling methods
    */

    /**
    * Takes appropriate actions in case of a non-application exception.
    *
    * @param e is the non-application exception that was returned
    * @param methodName is the method called with a
    *   parenthesized parameter list
    * @param methodParams is information of method's script params
    * @param interfaceType whether is local or remote
    */
    protected void onNonAppException(Throwable e, String methodName,
        String[] methodParams, int interfaceType) throws RemoteException {
        // The destroy flag is set before the superclass handler runs. The bean is discarded only
        // after that handler returns normally.
        m_destroyBean = true;   // non-application exception ends up in removal
        super.onNonAppException(e, methodName, methodParams, interfaceType);
        discardBean();
    }

    /* [END] Exception handling methods */

    private void checkForReentrance() throws RemoteException {
        if(!((EntityDescriptor) getDeploymentDescriptor()).isReentrant()
              && m_callCount > 1) {
            throw new RemoteException(ResourceManager.getString
              (CLASS, "notReentrant"));
        }
    }

    /**
    * [start] Methods used to support load, store from the cmp wrapper.
    */

    public void store() throws RemoteException {
        // Nothing is stored for a read-only home, during creation, or before a primary key is set.
        if(!isReadOnly() && !isCreate() && m_primKey != null)
            beanStore();
    }

    public void load() throws RemoteException {
        // Without a primary key there is nothing to load, and the call does nothing.
        if(m_primKey != null)
            beanLoad();
    }

    protected void beanLoad() throws RemoteException {
        // When no bean instance is present, this and the other bean callbacks below do nothing.
        EntityBean eb = (EntityBean) getBeanInstance();
        if(eb != null)
            eb.ejbLoad();
    }

    /**
    * Invokes ejbStore for the bean and returns.
    *
    */
    protected void beanStore()
            throws RemoteException {
        // The same rule is checked again so that callers of beanStore directly are held to it too.
        if(!isReadOnly() && !isCreate() && m_primKey != null) {
            EntityBean eb = (EntityBean) getBeanInstance();
            if(eb != null)
                eb.ejbStore();
        }
    }

    protected void beanActivate() throws RemoteException {
        EntityBean eb = (EntityBean) getBeanInstance();
        if(eb != null)
            eb.ejbActivate();
    }

    protected void beanPassivate() throws RemoteException {
        EntityBean eb = (EntityBean) getBeanInstance();
        if(eb != null)
            eb.ejbPassivate();
    }

    protected void beanRemove()
            throws  RemoveException, RemoteException {
        EntityBean eb = (EntityBean) getBeanInstance();
        if(eb != null)
            eb.ejbRemove();
    }

    protected void beanUnsetContext()
            throws RemoteException {
        EntityBean eb = (EntityBean) getBeanInstance();
        if(eb != null)
            eb.unsetEntityContext();
    }

    /**
    * [end] Methods used to support load and store.
    */

    /**
    * [start] Wrapper operations -> to be filled by the delegator.
    */
    /**
    * Indicates that the next method of the bean called by the client
    * must first load the bean data.
    */
    public void setFirstAccess(boolean first) {
        m_firstAccess = first;
    }

    public boolean getFirstAccess() {
        return m_firstAccess;
    }

    /**
    * To be filled by a transacting delegator.
    */
    public void setupMethodTransaction(String methodName,
          String[] methodParams, int interfaceType) throws RemoteException {
        // no op
    }

    /**
    * To be filled by a transacting delegator.
    */
    public void commitMethodTransaction(String methodName,
          String[] methodParams, int interfaceType) throws RemoteException {
        // no op
    }

    /**
    * Returns the number of calls currently in progress on this bean.
    */
    public int getCallCount() {
        return m_callCount;
    }

    /**
    * Returns the entity synchronization of this bean, creating it if needed.
    *
    */
    public EjbEntitySynchronization getEntitySynchronization() {
        // The synchronization is created on first use and kept until resetBean.
        if(m_synchro == null)
            m_synchro= new EjbEntitySynchronization(this);
        return m_synchro;
    }

    /**
    * @see EjbBean#setClientTransaction
    */
    public void setClientTransaction (Transaction tx) {
        m_clientTx = tx;
    }

    /**
    * @see EjbBean#getClientTransaction
    */
    public Transaction getClientTransaction () {
        return m_clientTx;
    }

    public void setCommitRequired (boolean mustCommit) {
        m_mustBeCommitted = mustCommit;
    }

    public boolean isCommitRequired () {
        return m_mustBeCommitted;
    }

    public boolean inTransaction () {
        return getEntitySynchronization().isInTransaction();
    }

    /**
     * Static fields are initialized in the order written. CLASS is only read by instance methods,
     * so declaring it last does no harm.
     */
    private static final String CLASS = EntityEjbBean.class.getName();
    protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
}
