/*
 * Base home for entity beans. Each remove, create or find call runs between onBeforeMethod and
 * onAfterMethod. onBeforeMethod sets the JNDI context, checks access and runs the descriptor's
 * transaction setup. onAfterMethod commits the bean's method transaction and then clears the JNDI
 * and subject contexts. Bean instances come from an object pool built in start() and are cached by
 * primary key together with the current transaction; when passivation is enabled they are
 * activated on acquire and passivated on release. start() must run before any pool call, because
 * m_pool stays null until then.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TxEntityBeanProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public abstract class EntityEjbHome extends EjbHome
{

    
        /**
         * One logger shared by every entity home.
         */
        protected static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        
    /**
     * The class name serves as the logger and resource key.
     */
    private static final String CLASS = EntityEjbHome.class.getName();
    /**
     * Null until start() runs; stop() and every acquire or release use it.
     */
    protected ContainerImplObjectPoolService m_pool;
    protected String m_remoteImplClassName = null;
    protected String m_beanInstanceClassName = null;
    
    // Container level in-memory cache
    private EntityEjbBeanCache m_ejbCache;  
    
    /**
     * Transient, so readObject fetches it again after deserialization.
     */
    private transient TransactionManager m_tm;
    
    protected EJBObject m_remoteEntityDelegator = null;
    protected EJBLocalObject m_localEntityDelegator = null;
    
    /**
     * Read from the "readOnly" property in setConfiguration; false until then.
     */
    protected boolean m_readOnly = false;
    
    /**
     * Read from the "passivationEnabled" property; it decides whether poolAcquire activates and
     * poolRelease passivates.
     */
    protected boolean m_passivationEnabled = false;    
    /**
     * Creates the cache and the transaction manager here, but not the pool, which waits for
     * start().
     */
    public EntityEjbHome() throws RemoteException
    {
        m_ejbCache = new EntityEjbBeanCache();
        m_tm = ServiceRepository.getTransactionManager();
    }
    /**
     * The checked EjbContainerException is logged and rethrown as an unchecked system exception,
     * so a home whose pool cannot be built fails at startup.
     */
    public void start()
    {
        try
        {
            this.m_pool = new ContainerImplObjectPoolService(new EntityObjectManager(this), this);
        }
        catch(EjbContainerException e)
        {
            m_logger.warn("poolInitError");
            throw new EjbContainerSystemException(e.getMessage());
        }
    }

    public void setConfiguration(EjbConfiguration p_configuration)
    {
        super.setConfiguration(p_configuration);        
        m_readOnly = p_configuration.getBooleanProperty("readOnly");
        m_passivationEnabled = p_configuration.getBooleanProperty("passivationEnabled");        
    }
    
    public EJBObject getRemoteEntityDelegator()
    {
        return m_remoteEntityDelegator;
    }
    
    public EJBLocalObject getLocalEntityDelegator()
    {
        return m_localEntityDelegator;
    }
    

    /**
     * onAfterMethod sits in finally, so the JNDI and subject contexts are cleared even if setup or
     * bean removal throws.
     */
    public void remove(Handle handle, int interfaceType) throws RemoteException, RemoveException
    {
        EntityEjbBean ejb = null;
        // The proxy is bound to the primary key taken from the handle's EJB object, not to the
        // handle itself.
        TxEntityBeanProxy bean = new TxEntityBeanProxy(this, handle.getEJBObject().getPrimaryKey());
        try
        {
            preInvokeMethod("remove", new String[]{
                "javax.ejb.Handle"
            }, interfaceType, bean);
            ejb = bean.getBean();
            ejb.remove(interfaceType);
        }
        finally
        {
            onAfterMethod("remove", new String[]{
                "javax.ejb.Handle"
            }, interfaceType, bean);
        }
    }

    /**
     * Forwards with the fixed interface type code 3; local_remove uses 4.
     */
    public void remove(Handle handle) throws RemoteException, RemoveException
    {
        remove(handle, 3);
    }

    public void local_remove(Handle handle) throws RemoteException, RemoveException
    {
        remove(handle, 4);
    }

    public void remove(Object primaryKey, int interfaceType) throws RemoteException, RemoveException
    {
        EntityEjbBean ejb = null;
        TxEntityBeanProxy bean = new TxEntityBeanProxy(this, primaryKey);
        try
        {
            preInvokeMethod("remove", new String[]{
                "java.lang.Object"
            }, interfaceType, bean);
            ejb = bean.getBean();
            ejb.remove(interfaceType);
        }
        finally
        {
            onAfterMethod("remove", new String[]{
                "java.lang.Object"
            }, interfaceType, bean);
        }
    }
    
    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        remove(primaryKey, 3);
    }

    public void local_remove(Object primaryKey) throws RemoteException, RemoveException
    {
        remove(primaryKey, 4);
    }

    /**
     * Returns null both when no transaction is active and when the manager fails. The failure is
     * only logged, so the cache methods below then work under the null transaction.
     */
    protected Transaction getTransaction()
    {
        Transaction tx = null;
        try
        {
            tx = m_tm.getTransaction();
        }
        catch(SystemException e)
        {
            m_logger.warn("entityGetTransactionError", e.toString());
        }
        return tx;
    }

    /**
     * Keys the entry by the current transaction as well as the primary key, so a get from another
     * transaction does not go through this entry.
     */
    protected void cachePut(Object pk, EntityEjbBean ejbObject)
    {
        m_logger.enter(CLASS, "cachePut");
        m_ejbCache.put(getTransaction(), pk, ejbObject);
    }

    protected EntityEjbBean cacheGet(Object pk)
    {
        m_logger.enter(CLASS, "cacheGet");
        return m_ejbCache.get(getTransaction(), pk);
    }

    protected EntityEjbBean cacheRemove(Object pk)
    {
        m_logger.enter(CLASS, "cacheRemove");
        return m_ejbCache.remove(getTransaction(), pk);
    }

    public EntityEjbBean poolAcquire()
        throws RemoteException
    {
        m_logger.enter(CLASS, "poolAcquire");
        return poolAcquire(null);
    }

    /**
     * Recycles a pooled instance: it sets the key, resets the bean state and marks the next access
     * as the first. A pool failure becomes a RemoteException carrying the pool's root cause.
     */
    public EntityEjbBean poolAcquire(Object primKey)
        throws RemoteException
    {
        m_logger.enter(CLASS, "poolAcquire");
        EntityEjbBean bean = null;
        try
        {
            bean = (EntityEjbBean)m_pool.acquire();
            bean.setPrimaryKey(primKey);
            bean.resetBean();
            bean.setFirstAccess(true);
        }
        catch(ObjectPoolException e)
        {
            m_logger.warn("acquireBeanError",e);
            throw new RemoteException("Error in EntityEjbHome.poolAcquire", e.getRootCause());
        }
        // Activation is skipped for a null key, for example poolAcquire() with no arguments. It
        // runs inside the component's java context, which finally unsets even if activation
        // throws.
        if(primKey != null && m_passivationEnabled)
        {
            setComponentJavaContext();
            try
            {
                bean.beanActivate();
            }
            finally
            {
                unsetComponentJavaContext();
            }
        }
        return bean;
    }

    /**
     * A null bean is ignored. Passivation runs before the java context is set, and only the pool
     * release runs inside it. A release failure is logged and swallowed, so the caller never sees
     * it.
     */
    public void poolRelease(EntityEjbBean bean)
        throws RemoteException
    {
        m_logger.enter(CLASS, "poolRelease");
        if(bean != null)
        {
            if(bean.hpmw_getPrimaryKey() != null && m_passivationEnabled)
                bean.beanPassivate();
            setComponentJavaContext();
            try
            {
                m_pool.release(bean);
            }
            catch(ObjectPoolException e)
            {
                m_logger.warn("releaseBeanError",e);
            }
            finally
            {
                unsetComponentJavaContext();
            }
        }
    }

    /**
     * Cache first, pool second. For example, the first call with key K in transaction T misses,
     * acquires and activates a bean, and caches it under (T, K). A second call with K in T returns
     * that same instance without touching the pool.
     */
    public EntityEjbBean getInstanceContainerImpl(Object pk)
        throws RemoteException
    {
        m_logger.enter(CLASS, "getInstanceContainerImpl");
        EntityEjbBean bean = cacheGet(pk);
        if(bean == null)
        {
            bean = poolAcquire(pk);
            cachePut(pk, bean);
        }
        return bean;
    }

    /**
     * Reverses getInstanceContainerImpl. The cache entry is removed using the bean's own key under
     * the current transaction, and the bean then goes back to the pool.
     */
    public void removeInstanceContainerImpl(EntityEjbBean bean)
        throws RemoteException
    {
        m_logger.enter(CLASS, "removeInstanceContainerImpl");
        if(bean != null)
        {
            Object pk = bean.hpmw_getPrimaryKey();
            cacheRemove(pk);
            poolRelease(bean);
        }
    }

    /**
     * Builds a fresh instance from the two configured class names and creates its entity bean and
     * context in that order. Both failure types are logged and rethrown unchanged.
     */
    public EntityEjbBean createInstanceContainerImpl()
        throws CreateException, RemoteException
    {
        m_logger.enter(CLASS, "createInstanceContainerImpl");
        EntityEjbBean ejbObject = null;
        try
        {
            ejbObject = (EntityEjbBean)createEJBObject(m_beanInstanceClassName, m_remoteImplClassName);
            ejbObject.createEntityBean();
            ejbObject.createContext();
            return ejbObject;
        }
        catch(RemoteException e)
        {
            m_logger.warn("createImplError", e);
            throw e;
        }
        catch(CreateException e)
        {
            m_logger.warn("createImplError", e);
            throw e;
        }
    }

    public void onBeforeCreate(String methodName, String params[], int interfaceType, TxEntityBeanProxy bean)
        throws RemoteException, CreateException
    {
        onBeforeMethod(methodName, params, interfaceType, bean);
    }

    /**
     * Marks the bean as created before the commit runs, but only if the proxy holds a bean.
     */
    public void onAfterCreate(String mthSig, String methodParams[], int interfaceType, TxEntityBeanProxy bean)
        throws RemoteException, CreateException
    {
        EntityEjbBean ejbBean = bean.getBean();
        if(ejbBean != null)
            ejbBean.setCreate(true);
        onAfterMethod(mthSig, methodParams, interfaceType, bean);
    }

    /**
     * findByPrimaryKey returns right after setup, so its caller skips the store pass below.
     */
    public void onBeforeFind(String mthSig, String mthParams[], int interfaceType, 
            TxEntityBeanProxy bean)
        throws RemoteException, FinderException
    {
        onBeforeMethod(mthSig, mthParams, interfaceType, bean);
        
        if ("findByPrimaryKey".equals(mthSig))
        {
            return;
        }
        // store the cached beans of this home before running the finder
        Collection ejbs = m_ejbCache.getEntityBeans(getTransaction());
        if(ejbs != null)
        {
            Iterator ejbsIter = ejbs.iterator();
            while(ejbsIter.hasNext())
            {
                EntityEjbBean ejb = (EntityEjbBean)ejbsIter.next();
                // Only beans that are accessible and belong to this home are stored; other cached
                // beans are left untouched.
                if(ejb.getAccessible() && ejb.getHome() == this)
                    ejb.store();
            }
        }
    }

    public void onAfterFind(String mthSig, String methodParams[], int interfaceType, 
            TxEntityBeanProxy bean)
        throws RemoteException, FinderException
    {
        onAfterMethod(mthSig, methodParams, interfaceType, bean);
    }

    /**
     * Unlike getTransaction, a failure to read the current transaction here is thrown as a
     * RemoteException rather than treated as no transaction.
     */
    public void commitMethodTransaction( EntityEjbBean bean, String methodName, String params[], int intf)
        throws RemoteException
    {
        m_logger.enter(CLASS, "commitMethodTransaction");
        Transaction currentTx = null;
        try
        {
            currentTx = m_tm.getTransaction();
        }
        catch(SystemException e)
        {
             m_logger.warn("commitTransError", e);
             throw new RemoteException(ResourceManager.formatString(CLASS, "commitTransError", "error in commit : {0}", e));
        }
        // With no active transaction, the synchronization's beforeCompletion is driven by hand
        // before commitOps, and the bean leaves the cache under the null transaction it was cached
        // under (commitOps may resume a caller's transaction). It goes back to the pool at the
        // end, since no transaction completion will release it.
        if(currentTx == null)
        {
            bean.getEntitySynchronization().beforeCompletion();
            cacheRemove(bean.hpmw_getPrimaryKey());
        }
        
        Method method = null;
        try
        {
            // The method is resolved against the bean class name for this interface type, and that
            // method selects the descriptor's transaction attribute.
            method = getMethodObject(methodName, params, getBeanClassName(intf));
        }
        catch(Exception e)
        {
            throw new RemoteException(ResourceManager.formatString(CLASS, "getMethodError", "Error getting method : {0}", e));
        }
        
        TransactionAttribute transAttribute = super.m_dd.getMethodTransactionAttribute(method);
        m_logger.info("commitTransInfo", transAttribute);
        transAttribute.commitOps(bean);
        // Ties back to the earlier null-transaction check: currentTx was read before commitOps
        // ran.
        if(currentTx == null)
            poolRelease(bean);
    }

    /**
     * Interface type codes map to class names through the deployment descriptor.
     */
    public String getBeanClassName(int type)
    {
        return super.m_dd.getClassName(type);
    }

    /**
     * Restores the transient transaction manager after the default field read; without this line
     * m_tm would stay null.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        m_logger.enter(CLASS, "readObject");
        in.defaultReadObject();
        m_tm = ServiceRepository.getTransactionManager();
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public boolean passivationEnabled()
    {
        return m_passivationEnabled;
    }
    
    /**
     * Remote references come from the shared reference generator, while local ones come from the
     * subclass delegator.
     */
    public EJBObject getRemoteForClient(Object pk) throws RemoteException
    {        
        return super.m_referenceGenerator.getReference(this, pk);
    }
    
    public EJBLocalObject getLocalForClient(Object pk) throws EJBException
    {
        return getLocalProxyDelegator(pk);        
    }

    public abstract EJBObject getRemoteProxyDelegator(Object pk) throws RemoteException;
    public abstract EJBLocalObject getLocalProxyDelegator(Object pk) throws EJBException;
    
    /**
     * The JNDI context is set first, so the access check and descriptor lookups run inside it. If
     * checkAccess or the method lookup throws, the context stays set until the caller's
     * onAfterMethod clears it.
     */
    public void onBeforeMethod(String mthSig, String[] mthParams, int interfaceType, TxEntityBeanProxy bean)
            throws RemoteException
    {
        ServiceRepository.getJndiContextManager().setContext(this);
    
        // check for permissions
        checkAccess(mthSig, mthParams, interfaceType);
        
        // determine if TX should be applied for this method, 
        // get  transaction attribute from DD        
        TransactionAttribute transAttribute;        
        Method method = null;
        try
        {
            method = getMethodObject(mthSig, mthParams, getBeanClassName(interfaceType));
        }
        catch(Exception e)
        {
            throw new RemoteException(ResourceManager.formatString(CLASS, "getMethodError", "Error getting method : {0}", e));
        }
        transAttribute = super.m_dd.getMethodTransactionAttribute(method);
        m_logger.info("transAttrInfo", transAttribute);
        // setupOps receives the proxy, so the attribute decides the transaction for the bean that
        // the proxy later supplies.
        transAttribute.setupOps(bean, interfaceType);
    }

    /**
     * A RemoteException from setup goes to onNonAppException together with whatever bean the proxy
     * holds at that point, instead of propagating from here.
     */
    public void preInvokeMethod(String mthSig, String mthParams[], int interfaceType, TxEntityBeanProxy bean)
        throws RemoteException
    {
        try
        {
            onBeforeMethod(mthSig, mthParams, interfaceType, bean);
        }
        catch(RemoteException e)
        {
            onNonAppException(e, bean.getBean(), mthSig, mthParams, interfaceType);
        }
    }

    /**
     * A bean that is null or discarded skips the commit, but the finally block always clears the
     * JNDI context and removes the subject context for this EJB name.
     */
    public void onAfterMethod(String mthSig, String methodParams[], int interfaceType, 
            TxEntityBeanProxy bean)
        throws RemoteException
    {
        try
        {
            EntityEjbBean ejbBean = bean.getBean();
            if(ejbBean != null && !ejbBean.isDiscarded())
                commitMethodTransaction(ejbBean, mthSig, methodParams, interfaceType);
        }
        finally
        {
            ServiceRepository.getJndiContextManager().unsetContext(this);
            getCurrentSubjectManager().removeCurrentContext(super.m_dd.getEjbName());
        }
    }

    /**
     * The home's context is created with no bean and no synchronization object.
     */
    public EntityEjbContext createContext()
        throws RemoteException
    {
        m_logger.enter(CLASS, "createContext");
        return new EntityEjbContext(null, this, null);
    }

    void stop()
    {
        m_pool.stopPool();
    }
}
