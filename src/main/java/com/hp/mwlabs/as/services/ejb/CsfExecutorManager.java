package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.BasicExecutionContext;
import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

/**
 * CsfExecutorManager is a concrete implementation of the 
 * ExecutorManager that acquires an Executor service from the CSF.
 */

public class CsfExecutorManager implements ExecutorManager {

    /**
     * Instance of an Executor service that doles out threads for
     * the executables submitted to it.
     */
    private Executor m_executor = null;

    /**
     * Default logging facility.
     */
    private Logger m_logger = 
        LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * The class name of this object, used as the bundle name in the
     * ResourceManager.getString() call.
     */
    private static final String CLASS = CsfExecutorManager.class.getName();

    /**
     * ExecutionContext defining a set of properties to be passed
     * to the Executor service.  This value is empty.
     */
    private ExecutionContext emptyContext = new BasicExecutionContext();
    
    /**
     * Constructor for the CsfExecutorManager class.  
     * @param context Used to acquire an Executor service.
     */
    public CsfExecutorManager (ServiceContext context) {
        // A failed acquisition is only logged and m_executor stays null, so the constructor still
        // succeeds and the failure shows up as an EjbContainerException on the first execute call.
        try {
            m_executor = (Executor)context.acquireService(com.hp.mw.common.util.Executor.class, -1, null);
        } catch (ServiceException e) {
            m_logger.warn("unableToAcquireService");
        }
    }

    /**
     * Submits a new Executable for doling out to the thread pool.
     * 
     * @param executable Object implementing the Executable interface.
     *                   will be placed in the thread pool.
     * @exception EjbContainerException General exceptions encountered here.
     * @see com.hp.mw.common.util.Executable
     */
    public void execute(Executable executable) throws EjbContainerException {
        // This guards against the executor not having been acquired in the constructor; every
        // submission fails the same way until a new manager is built.
        if(m_executor == null) {
            throw new EjbContainerException(ResourceManager.getString(CLASS, 
                "serviceNull"));
        }
        try {
            // The same empty context instance is passed with every submission, so no per-call
            // properties reach the Executor.
            m_executor.execute(executable, emptyContext);
        } catch (ExecutionException e) {
            // Only the text of the ExecutionException is kept in the new message; it is not
            // attached as a cause.
            throw new EjbContainerException(ResourceManager.formatString(CLASS, 
                "caughtException", 
                "Caught an exception trying call object in new thread: {0}", 
                e.toString()));
        }
    }
}
