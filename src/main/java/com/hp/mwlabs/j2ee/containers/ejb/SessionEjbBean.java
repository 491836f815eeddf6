/*
 * Base for session bean instances. createContext loads the bean class through the home's class
 * loader, instantiates it, and attaches a session context and synchronization object built by
 * subclass factories. setupMethodTransaction, commitMethodTransaction and onNonAppException each
 * look up a transaction attribute the same way. For container-managed transactions it is the
 * descriptor's entry for the method; otherwise it is the bean-managed attribute. They then apply
 * setup, commit or rollback operations to this bean. Subclasses supply context creation,
 * synchronization, removal, discard and client references.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbSessionSynchronization;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

public abstract class SessionEjbBean extends EjbBean
{
    /**
     * The fully qualified name of this class.
     */
    public static final String CLASS = SessionEjbBean.class.getName();

    public SessionEjbBean()
    {
    }

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * A missing class and any failure during instantiation or context wiring are both turned into
     * RemoteExceptions. The second catch covers whatever setSessionContext throws.
     */
    public SessionEjbContext createContext()
        throws RemoteException
    {
        m_logger.enter("SessionEjbBean", "createContext");
        String className = null;
        Class beanClass = null;
        SessionBean sb = null;
        EjbSessionSynchronization sync = null;
        try 
        {
            className = getDeploymentDescriptor().getEjbClass();
            beanClass = super.m_home.getEjbClassLoader().loadClass(className);
        }catch(ClassNotFoundException e) {
            m_logger.info("ClassNotFound", className, "SessionEjbBean.createContext");
            throw new RemoteException(ResourceManager.formatString(CLASS, "ClassNotFound", "EJB ClassLoader could not load class: {0} in {1}",className, "SessionEjbBean.createContext"));
        }
        try
        {
            sb = (SessionBean) beanClass.newInstance();
            // The bean instance is stored before the context is built, so sessionContextFactory
            // and setSessionContext run with m_eBean already set.
            super.m_eBean = sb;
            sync = createSessionSynchronization();
            super.m_context = sessionContextFactory(null, super.m_home, sync);
            // Tx methods of the context are not accessible during setSessionContext
            getSessionEjbContext().setTxMethodsAccessible(false);
            setSessionContext(sb);
            // Only reached if setSessionContext returns normally; any exception leaves the flag
            // false and fails the whole creation.
            getSessionEjbContext().setTxMethodsAccessible(true);
            getSessionEjbContext().hpmw_setEjbObject(this);
        }catch(Exception e) {
            m_logger.info("BeanCreateFailure", e.toString());
            throw new RemoteException(ResourceManager.formatString(CLASS, "BeanCreateFailure", "Failed to create bean - exception: {0}", e.toString()));
        }
        // The synchronization gets the context only after the try block succeeds, so it never sees
        // a partly wired one.
        sync.setSessionContext(getSessionEjbContext());
        return (SessionEjbContext) (super.m_context);
    }

    protected abstract void setSessionContext(SessionBean sessionBean)
        throws RemoteException;
    
    /**
     * Runs before a business method. For bean-managed transactions it asks for the "BeanManaged"
     * attribute, and any failure to get it is logged and rethrown as a RemoteException.
     */
    public void setupMethodTransaction(String methodName, String params[], int intf)
        throws RemoteException
    {
        String decoratedMethodName = "SessionEjbBean.setupMethodTransaction";
        m_logger.enter("SessionEjbBean", "setupMethodTransaction");

        SessionDescriptor sd = (SessionDescriptor) getDeploymentDescriptor();
        TransactionAttribute transAttribute = null;

        if (sd.isContainerManagedTransaction())
        {
            // lookup transaction attribute from DD
            Method method = super.m_home.getMethodObject(methodName, params, intf);
            transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
        }
        else
        {
            try
            {
                transAttribute = TransactionAttribute.getTransactionObject("BeanManaged", true);
            }
            catch(Exception e)
            {
                m_logger.error("transAttributeException", e, decoratedMethodName);
                throw new RemoteException(e.toString());
            }
        }
        //debugging
        m_logger.debug("TxTransAttribute", decoratedMethodName, transAttribute);
        transAttribute.setupOps(this, intf);
    }
    
    /**
     * Applies the commit operations of the transaction attribute of the given method.
     */
    public void commitMethodTransaction(String methodName, String params[], int intf)
        throws RemoteException
    {
        String decoratedMethodName = "SessionEjbBean.commitMethodTransaction";
        m_logger.enter("SessionEjbBean", "commitMethodTransaction");

        SessionDescriptor sd = (SessionDescriptor) getDeploymentDescriptor();
        TransactionAttribute transAttribute = null;

                    
        if (sd.isContainerManagedTransaction())
        {
            // get  transaction attribute from DD
            Method method = super.m_home.getMethodObject(methodName, params, intf);
            transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
        }
        else
        {
            try
            {
                transAttribute = TransactionAttribute.getTransactionObject("BeanManaged", true);
            }
            catch(Exception e)
            {
                m_logger.error("transAttributeException", e, decoratedMethodName);
                throw new RemoteException(e.toString());
            }
        }
        //debugging
        m_logger.debug("TxTransAttribute", decoratedMethodName, transAttribute);
        // Mirrors setupMethodTransaction: the same attribute lookup, followed by commit operations
        // instead of setup operations.
        transAttribute.commitOps(this);
        
        
    }

    /**
     * The handle pairs the remote client reference with the remote interface class loaded through
     * the home's class loader. A missing interface class becomes a RemoteException.
     */
    public EjbHandle hpmw_getHandle()
        throws RemoteException
    {
        try
        {
            return new EjbHandle(getRemoteForClient(), super.m_home.getEjbClassLoader().loadClass(super.m_home.getDeploymentDescriptor().getRemote()));
        }
        catch(ClassNotFoundException e)
        {
            throw new RemoteException(e.toString());
        }
    }

    /**
     * Session beans have no primary key, so this always throws.
     */
    public Object getPrimaryKey()
        throws RemoteException
    {
        throw new RemoteException(ResourceManager.getString(CLASS, "getPrimaryKey"));
    }

    /**
     * The interface type is ignored, and removal goes to the subclass.
     */
    public void remove(int type)
        throws RemoteException, RemoveException
    {
        m_logger.enter("SessionEjbBean", "remove()");
        processRemove();
    }

    public SessionEjbContext getSessionEjbContext()
    {
        return (SessionEjbContext)super.m_context;
    }
    
    /**
     * Prepares the call and returns the bean instance for the caller to invoke.
     */
    public SessionBean onBeforeMethod(String methodName, String params[], int interfaceType)
        throws RemoteException
    {
        setupMethodCall(methodName, params, interfaceType);
        return (SessionBean)super.m_eBean;
    }
    
    /**
     * The bean is discarded and flagged before the rollback, so it stays discarded even if the
     * attribute lookup or the rollback throws. The stack trace goes to standard error.
     */
    protected void onNonAppException(Throwable exception, 
            String methodName, String params[], int interfaceType)
        throws RemoteException
    {
        m_logger.enter("SessionEjbBean", "onNonAppException");
        m_logger.debug("printStackTrace", exception.getMessage());
        exception.printStackTrace();
        discardBean();
        super.m_discardedBean = true;

        SessionDescriptor sd = (SessionDescriptor) getDeploymentDescriptor();
        TransactionAttribute transAttribute = null;

        if (sd.isContainerManagedTransaction())
        {
            // lookup transaction attribute from DD
            Method method = super.m_home.getMethodObject(methodName, params, interfaceType);
            transAttribute = getDeploymentDescriptor().getMethodTransactionAttribute(method);
        }
        else
        {
            try
            {
                transAttribute = TransactionAttribute.getTransactionObject("BeanManaged", true);
            }
            catch(Exception e)
            {
                m_logger.error("transAttributeException", e, "SessionEjbBean.onNonAppException");
                throw new RemoteException(e.toString());
            }
        }
        //debugging
        m_logger.debug("TxTransAttribute", "SessionEjbBean.onNonAppException", transAttribute);
        transAttribute.rollbackOps(this, exception, interfaceType);
    }
    
    public abstract void discardBean();
    
    protected abstract void processRemove()
        throws RemoteException, RemoveException;
    
    protected abstract EjbSessionSynchronization createSessionSynchronization();

    public abstract EJBObject getRemoteForClient();

    public abstract EJBLocalObject getLocalForClient();

    /**
     * The argument is ignored; the call discards this bean.
     */
    public void discardBean(SessionBean bean)
    {
        discardBean();
    }

    protected abstract SessionEjbContext sessionContextFactory(EjbBean bean, EjbHome home, EjbSessionSynchronization sync);   
}
