package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.security.auth.Subject;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public abstract class SessionEjbHome extends EjbHome {
    /**
     * Fully qualified name of this class, used as the lookup scope for ResourceManager message
     * keys.
     */
    private static final String  CLASS = SessionEjbHome.class.getName();

    /**
     * Session beans have no primary key, so removal by key is always rejected, whatever the
     * argument.
     */
    public void remove(Object primaryKey) throws RemoteException, RemoveException {

        // reject the request,  means not supported.
        throw new RemoveException(ResourceManager.getString(CLASS, "removePrimaryKey"));
    }


    /**
     * A null handle, or a handle that resolves to no EJBObject, is treated as a no-op rather than
     * an error.
     */
    public void remove(Handle handle) throws RemoteException, RemoveException {

         if (handle == null) return;

         EJBObject ejbObject = handle.getEJBObject();
         if (ejbObject == null) return;

         ejbObject.remove();
    }

    /**
     * The bean must be a SessionEjbBean, or the cast fails. Transaction methods are re-enabled
     * before the base removal handling runs.
     */
    public boolean onAfterRemove(EjbBean ejbObject) {

          //Enable the beanManagedTX interface method calls

           // get the sessionEJbContext
          SessionEjbContext ejbContext = ((SessionEjbBean)ejbObject).getSessionEjbContext();
          
          // allow bmt methods(getUserTransaction) call.
          ejbContext.setTxMethodsAccessible(true);

        return super.onAfterRemove(ejbObject);
    }

    /**
     * Applies only to bean-managed transaction descriptors. Under JTA, suspend returns null when
     * the caller has no transaction. Null is therefore stored for a caller with no transaction,
     * and onAfterCreate then resumes nothing.
     */
    protected void handleBeanManagedTxCase(String mthSignature, SessionEjbBean ejbObject) throws RemoteException {

        if (((SessionDescriptor) m_dd).isBeanManagedTransaction()) {
            
            // get the transaction manager
            TransactionManager tm = ServiceRepository.getTransactionManager();

            // get the sessionEJbContext
            SessionEjbContext ejbContext = ejbObject.getSessionEjbContext();
            
            // try to suspend the transaction
            try {
                
                // get calling client's context and save it in ejbObjects sessionContext
                ejbContext.setClientTransaction(tm.suspend());
                
                // output few tracing data 
                m_logger.debug("clientTrans", "EjbHome.handleBeanManagedTxCase:  " + ((ejbContext.getClientTransaction() == null) ? "false " : "true"));
                
            } catch(SystemException ex) {
                
                m_logger.debug("TxTransError", ex.toString());
                // A failed suspend reaches the client as a RemoteException, and the create does
                // not proceed.
                throw new RemoteException(ResourceManager.formatString(CLASS, "TxTransError",
		                    "Transaction resumption or suspension failed with exception: {0}", ex.toString()));
            }
        }
    }

    /**
     * Access is checked before the client transaction is suspended, so a refused call leaves the
     * caller's transaction associated. The subject passed to doSessionEjbCreate is always null
     * here.
     */
    public void invokeCreate(String mthSignature, String[] paramTypeNames, Object[] args, int intf,
                                EjbBean bean, SessionBean instance)
                throws RemoteException, CreateException, Exception {

        //	1. do the necessary security checks
        checkAccess(mthSignature,paramTypeNames, intf);

        // if it is a session BMT then suspend the client transaction
        handleBeanManagedTxCase(mthSignature, (SessionEjbBean)bean);
        // get the sessionEJbContext
        SessionEjbContext ejbContext =((SessionEjbBean)bean).getSessionEjbContext();
        
        //allow both the bean managed methods here.
        ejbContext.setTxMethodsAccessible(true);

        //	2. do the EJbcreate

        doSessionEjbCreate(null, paramTypeNames, args, bean);
    }


    protected void invokeEjbCreate(SessionBean ejb, String[] paramTypeNames, Object[] args) throws Exception {

        try {
            //Obtain the "create" method on the bean
            Class cls = ejb.getClass();

            Class[] classes = new Class[paramTypeNames.length];

            int len = paramTypeNames.length;
            for (int i = 0; i < len; i++) {

                // Parameter types are given as class names and loaded through the bean's class
                // loader. This makes application-defined types resolve to the same classes the
                // bean was compiled against.
                classes[i] = loadParameterType(paramTypeNames[i]);
            }

            // getMethod needs a public ejbCreate whose parameter types match exactly. A widening
            // or subclass match is not found.
            Method method = cls.getMethod("ejbCreate", classes);

            // Do the actual invocation
            method.invoke(ejb, args);

        } catch (InvocationTargetException ex) {

            m_logger.debug("invokeErrror", "SessionEjbHome.invokeEjbCreate", ex.getMessage());
                      
            // Checked and runtime exceptions from ejbCreate reach the caller unchanged. A
            // non-Exception throwable, such as an Error, is rethrown as a plain Exception that
            // carries only its message.
            Throwable t = ex.getTargetException();

            // only exceptions can get thrown on creation
            if (t instanceof Exception)
                throw (Exception)t;

            m_logger.debug("raisedThrowable", "SessionEjbHome.invokeEjbCreate", t.getMessage());

            throw new Exception(t.getMessage());

        } catch (Exception ex) {

            m_logger.debug("invokeErrror", "SessionEjbHome.invokeEjbCreate", ex.getMessage());
            throw ex;
        }
    }

    public boolean onAfterCreate(String mthSignature, String[] paramTypeNames, EjbBean bean)
                throws RemoteException, CreateException {

        // The finally block always clears the JNDI context and the current subject context,
        // including when the method returns false or throws.
        try {
            if (((SessionDescriptor) m_dd).isBeanManagedTransaction()) {

                TransactionManager tm = ServiceRepository.getTransactionManager();
                // get the sessionEJbContext
                SessionEjbContext ejbContext =((SessionEjbBean)bean).getSessionEjbContext();
                
                try
                {
                    // if the client is in transaction context
                    if(ejbContext.getClientTransaction() != null) {
                        
                        // if there is a client transaction and suspended, then
                        // resume the client transaction

                        tm.resume(ejbContext.getClientTransaction());
                        
                       // The saved transaction is cleared once resumed, so a later call cannot
                       // resume it a second time.
                       m_logger.debug("TxResumed", "EjbHome.onAfterCreate");

                        ejbContext.setClientTransaction(null);
                    }
                    else m_logger.debug("NoTxResumed", "SessionEjbBean.commitMethodTransaction" );
                }
                catch(SystemException ex)
                {
                    // A resume failure is reported by returning false instead of throwing; callers
                    // must check the result.
                    m_logger.debug("TxResumeError", "EjbHome.onAfterCreate", ex.toString());

                    //
                    // Do not throw an exceptions now,
                    // instead announce the message
                    //

                    return false;
                }
            }

        } finally {

             // remove the jndi content

                // unset the jndi enc context
	            ServiceRepository.getJndiContextManager().unsetContext(this);

                // Set the current context to null
                getCurrentSubjectManager().removeCurrentContext(m_dd.getEjbName());

        }

        return true;
    }


    protected void onNonAppException(Throwable ex, EjbBean bean) throws RemoteException {

       // The instance is discarded only if one was actually created.
       if (bean != null && bean.getBeanInstance() != null)
           ((SessionEjbBean)bean).discardBean();

        // rethrow if it is a remote exception
        if (ex instanceof RemoteException)
            throw (RemoteException)ex;

        // Any non-remote failure reaches the client as a RemoteException built from the original
        // message only.
        throw new RemoteException(ResourceManager.getString("NonAppError", ex.getMessage()));
    }

    
    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void doSessionEjbCreate(Subject user, String[] paramTypeNames, Object[] args, EjbBean ejbObject) throws CreateException { }
}
