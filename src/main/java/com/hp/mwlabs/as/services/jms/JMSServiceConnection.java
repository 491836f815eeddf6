package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.Transaction;

/**
 * This class serves as an abstract class for both JMSServiceQueueConnection and
 * JMSServiceTopicConnection.  The reason for this class's existence is to provide
 * a common way to dealt with Topic/Queue connections taken from the pool.  JMSService
 * uses this abstract class to perform cleanup and extract information.
 */
public abstract class JMSServiceConnection {

	/**
	 * maxSessions value meaning no session limit.
	 */
	public static final int UNLIMITED = -1;
    
	//-- Static References and Variables for the Class
	private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
    private static final String CLASS = JMSServiceConnection.class.getName();
	protected Connection m_standardConn;

	//-- Common Variables/References
	protected JMSConnectionConfig m_config = null;
	/**
	 * Incremented per session in addSessionToProxyList and decremented in removeSession, both
	 * while holding this object's monitor.
	 */
	private int m_sessionCount = 0; //-- Count of sessions created using this connection
	protected ObjectPool m_connectionPool; //-- The connection pool -- we return resources to this if possible
	protected PoolKey m_poolKey = null; //-- The pool key that identifies this JMSServiceConnection instance in the pool
	private boolean m_isConnectionValid = true; //-- Validity flag
	/**
	 * m_transactions and m_connectionConsumers are guarded by their own monitors; m_sessions and
	 * the session count are guarded by this object.
	 */
	private HashMap m_transactions = new HashMap(); // transaction -> set of JMS Sessions
	private HashMap m_connectionConsumers = new HashMap(); //-- A Map of Connection Consumer lists -> Key = proxy
	private HashMap m_sessions = new HashMap(); //-- A map of proxies to lists of Sessions
	
	/**
	 * Constructor for instantiation by subclasses.
	 */
	public JMSServiceConnection(Connection sConn, JMSConnectionConfig config, ObjectPool pool, PoolKey poolKey)  {
		m_connectionPool = pool;
		m_poolKey = poolKey;
        m_config = config;        
        m_standardConn = sConn;
    }

	
	//-----------------------------------------------------------------------------------
	// EXTRACTION METHODS (for use by the run-time).
	//-----------------------------------------------------------------------------------

	/**
	 * Method is used by the factory to determine if it can return a connection
	 */
	public synchronized boolean hasAvailableSessions() {
		// For example, with maxSessions 5 and 5 sessions created this returns false; with -1 it is
		// always true.
		return (m_config.getMaxSessions() == UNLIMITED || m_sessionCount < m_config.getMaxSessions()) ?
				true : false;
	}


	/**
	 * Answers the question - "Does this connection have session limits enabled?"
	 */
	public boolean isSessionLimitEnabled() {
		return m_config.getMaxSessions() == UNLIMITED ? false : true;
	}
	
	/**
	 * Returns the maxSessions configuration value.  -1 is unlimited sessions.
	 */
	public int getMaxSessions() {
		return m_config.getMaxSessions();
	}


	/**
	 * Returns whether or not this connection will be returned from an XA factory or not.
	 */
    public boolean isUsingXA() {
        return m_config.isUsingXA();
    } 

	/**
	 * Answers the question, "Is this connection from its current JMS provider pooled?"
	 */
	public boolean isConnectionPooled() {
		return m_config.isPooled();
	}
    
    /**
     * Answers the question - "What is the hash key the pool uses for this connection instance?"
     */
	public PoolKey getPoolKey() {
    	return m_poolKey;
    }
	
	public String getId() {
		return m_poolKey.getId();
	}
    
    /**
     * Returns the number of proxies that are registered on this connection
     */
    public synchronized int getActiveConnectionCount() {
        // Counts proxies, not sessions, including proxies registered by registerProxy that have no
        // sessions yet.
        return m_sessions.size();
    }
    
	/**
	 * Method is used to answer the question, "Is this connection currently 'clean?'
	 */
	public boolean isValid() {
		return m_isConnectionValid;
	}
	
	public void setValid(boolean isValid) {
		// Not synchronized. The pool manager's checkObject and destroyObject read this flag.
		m_isConnectionValid = isValid;
	}
	
    public synchronized int getNumSessions() {
	    return m_sessionCount;	    
	}

	//--------------------------------------------------------------------------------------
	// EXTERNAL SUPPORT METHODS (Part of Object Pool Management Operations)
	//--------------------------------------------------------------------------------------
    
    /**
     * Special close method for close operations on the connection.
     */
	public void close(JMSServiceConnectionProxy proxy) throws JMSException {
    	// if not pooled
    	if(!m_config.isPooled()) {
    		// if xa or (non-xa and it's not "currently" enlisted)
			if(m_config.isUsingXA() || !isEnlisted()) {
                // Non-pooled: an XA connection always closes the underlying connection, while a
                // non-XA one closes it only when no transaction is enlisted. The XA wrapper is
                // closed only when nothing is enlisted.
                closeActualConnection();
            }
            // if xa and not enlisted currently
            if(m_config.isUsingXA() && !isEnlisted()) {
                closeXaConnection();
    		}
       //---------POOLED----------
    	} else {
			// Pooled: this proxy's unenlisted sessions and its consumers are closed, and the
			// connection is released to the pool in finally, even when a close throws.
			try {
                //-- Close all sessions that are not enlisted
				closeSessions(proxy);
                //-- Close all connection consumers
                closeConnectionConsumers(proxy);           	    
			} finally { releaseToPool(); }
		}
    }

    /**
     * Called by the JMSConnectionPool to destroy a pooled connection
     */
    public void destroyConnection() {
        Set proxies = null;

        // close both the actual connection (non-xa version)
        // and the XA one.
		try {
			// Any exception from either close is logged, and the per-proxy cleanup below still
			// runs.
			closeActualConnection();
			closeXaConnection();
		}
        catch(Exception jmse) { m_logger.warn("cantCloseActualConn", jmse.toString()); }		
        // get the proxies we need to iterate
        synchronized(this) { proxies = ((HashMap)m_sessions.clone()).keySet(); }
        // iterate the proxies and close them
        for(Iterator i=proxies.iterator();i.hasNext();) {
            // The keys come from a copy of m_sessions taken under the lock, because close()
            // removes proxies from the live map during this loop.
            try { close((JMSServiceConnectionProxy)i.next()); }
            catch(JMSException e) { m_logger.warn("unableToClose", e.toString()); }
        }
    }

    /**
     * Closes the actual connection associated with this class
     */
    protected void closeActualConnection() throws JMSException {
    	m_logger.debug("closingActualConnection");
        // close the actual connection
        synchronized(m_standardConn) {
			// Locks the vendor connection so the close is serialized with other code locking the
			// same object.
			m_standardConn.close();
        }
    }
    
	/**
	 * Abstract method - subclasses will need to handle the closing of the XAConnection around the
	 * actual underlying JMS Connection.
	 */
	protected abstract void closeXaConnection() throws JMSException;
	   
    /**
     * Closes all the sessions of the proxy that are not currently enlisted (XA or non).  The proxy
     * is removed from the tracking map once all of its sessions have been closed.
     */
    protected synchronized void closeSessions(JMSServiceConnectionProxy proxy) throws JMSException {
    	// A proxy that was registered but never took a session maps to null and is simply removed.
    	LinkedList list = (LinkedList)m_sessions.get(proxy);
    	
    	//-- Only do work on this proxy if list is not null
    	if(list != null) {
    		// clone the list of sessions first
    		LinkedList listClone = (LinkedList) list.clone();
    		// iterate the list, closing the sessions that are not enlisted
    		int len = listClone.size();
			// The proxy stays mapped while any session remains enlisted. For example, with 3
			// sessions and 1 enlisted, closeCounter is 2 and the proxy is kept.
			int closeCounter = 0;
			// A session whose close fails is closed as far as it goes; the others are still
			// closed, and the failure is thrown at the end.
			JMSException failure = null;
    		for (int i=0; i < len; i++) {
    			JMSServiceSession session = (JMSServiceSession) listClone.get(i);
    			// if not enlisted in a transaction, close the session
    			if(!session.isEnlisted()) {
    				try { session.close(); }
    				catch(JMSException e) { failure = e; }
					closeCounter++;
                    session = null;
				}
    		}
			// if we closed them all, remove the list from the enclosing map
			if(closeCounter == len)
				m_sessions.remove(proxy);
			if(failure != null)
				throw failure;
	    //-- end check for null list of sessions	
    	} else
    		m_sessions.remove(proxy); //-- Remove this proxy since no connections/sessions have been taken
    }
    
    /**
     * Closes every connection consumer that have been associated with the proxy.  This is invoked on
     * connection close.
     */
    protected void closeConnectionConsumers(JMSServiceConnectionProxy proxy) throws JMSException {
        synchronized(m_connectionConsumers) {
			List connectionConsumers = (List)m_connectionConsumers.get(proxy);
			if(connectionConsumers != null) {
				// If one consumer's close throws, the remaining consumers and this proxy's mapping
				// are left in place.
				for(Iterator iter = connectionConsumers.iterator(); iter.hasNext();)
					((ConnectionConsumer)iter.next()).close();

				m_connectionConsumers.remove(proxy); //-- Kill the consumer list mapping to the connection
			}
        }
    }


    /**
     * This method is used to return a JMSServiceConnection to the pool.  It acquires a monitor
     * on the pool before doing so.
     */
    protected void releaseToPool() {
        // Locks the pool object and only releases when the pool has an entry for this connection.
        // A failure is logged, so close() never fails on release.
        synchronized(m_connectionPool) {
        	try {
	            // release if it exists in the pool
	            if(m_connectionPool.getEntry(this) != null) {
	        	    m_connectionPool.release(this);
                }
	    	} catch (ObjectPoolException e) {
	    		// log error and fall through
       			m_logger.warn("unableToRelease", e.toString());
            }
		}
    }

    
	//--------------------------------------------------------------------------------------
	// INTERNAL SUPPORT METHODS
	//--------------------------------------------------------------------------------------

	/**
	 * This method is invoked by the JMSServiceConnectionProxy to create vendor sessions and 
	 * add them to the appropriate map.  
	 */
	protected Session createSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy proxy) throws JMSException {
		// The session is tracked only after getSession returns, so a failed creation leaves no
		// entry and does not change the count.
		Session session = getSession(transacted, acknowledgeMode, proxy);
		addSessionToProxyList(session, proxy); //-- Add the session to the tracking structure
		
		return session;
	}

    /**
     * This method adds a session to the list of sessions for the proxy it relates to.
     */
    protected synchronized void addSessionToProxyList(Session session, JMSServiceConnectionProxy proxy) {
        LinkedList sessionsForProxy = (LinkedList)m_sessions.get(proxy);
        //-- Create a list for this proxy if necessary
        if(sessionsForProxy == null) {
			sessionsForProxy = new LinkedList();
			// This also replaces the null placeholder that registerProxy stores.
			m_sessions.put(proxy, sessionsForProxy);
        }
        // add the session and update the session count for the adapter
        sessionsForProxy.add(session);
        m_sessionCount++;
    }

    /**
     * This method adds a connection consumer to the list of consumers for the proxy it relates to.
     */
	protected void addConnectionConsumerToProxyList(ConnectionConsumer cc, JMSServiceConnectionProxy proxy) {     
        //-- Don't do anything if the consumer is null
		if(cc != null) {
			synchronized(m_connectionConsumers) {
				List connectionConsumers = (List)m_connectionConsumers.get(proxy);
				if(connectionConsumers == null) {
					connectionConsumers = new ArrayList();
					m_connectionConsumers.put(proxy, connectionConsumers);
				}			   
				connectionConsumers.add(cc);
			}
		}
	}
    
    /**
	 * Subclass class implements, returning a session object using the pooled connection.  Each connection can
     * create a certain number of negotiated sessions, quantity is set in configuration by the user.
     */
	protected abstract Session getSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy proxy) throws JMSException;

	
	/**
	 * A subclass implements.  This method sets up a vendor session based on the type of connection
	 * (opposed to getSession that creates a negotiated session)
	 */
	protected abstract Session createVendorSession(boolean transacted, int acknowledgeMode) throws JMSException;
    
	/**
	 * Removes a session from the tracking structures.  Used in session level closes.
	 */
	protected synchronized void removeSession(JMSServiceConnectionProxy proxy, Session session) {
    	LinkedList sessionsForProxy = (LinkedList)m_sessions.get(proxy);
    	// remove the session
    	if(sessionsForProxy != null) {
    		sessionsForProxy.remove(session);
    		//-- Remove this proxy if all its sessions are removed
    		if(sessionsForProxy.size() < 1)
    			m_sessions.remove(proxy);
    	}
		m_sessionCount--;
	}

	/**
	 * This method is called by a connection proxy to indicate that it is accepting management responsibility for a session.
	 */
    protected synchronized void registerProxy(JMSServiceConnectionProxy proxy) {
        // The null value makes the proxy count in getActiveConnectionCount before it creates any
        // session.
        m_sessions.put(proxy, null);
    }


    /**
     * This method returns true if the given session is enlisted in the provided transaction.
     */
    protected boolean isEnlisted(Transaction tx, Session session) {
        boolean enlisted = false;
        
        synchronized(m_transactions) {
            // grab the set of sessions for this transaction
            Set sessionSet = (Set)m_transactions.get(tx);
            // if exists, check contents
            if(sessionSet != null) {
                enlisted = sessionSet.contains(session);
            }
            return enlisted;
        }
    }

    /**
     * Returns true if the transaction is associated with this connection.
     */
    protected boolean isEnlisted(Transaction tx) {
        synchronized(m_transactions) {
            return m_transactions.containsKey(tx);  
        } 
    }

	/**
	 * This method returns true if the connection is associated with an active transaction.
	 */
    protected boolean isEnlisted() {
        synchronized(m_transactions) {
            // True while any transaction still maps to this connection; both close() and
            // destroyObject skip closing in that case.
            return !m_transactions.isEmpty();
        }
    }

    /**
     * Removes any mapping(s) associated with the transaction
     */
    protected void removeTxAssociation(Transaction tx) {
        synchronized(m_transactions) {
            // grab the set of sessions for this transaction
            Set sessionSet = (Set)m_transactions.get(tx);
            // iterate set and mark unenlisted
            if(sessionSet != null) {
                // Each session in the transaction's set is decremented once, however many times
                // addTxAssociation was called with it.
                for(Iterator iter = sessionSet.iterator();iter.hasNext();) {
                    ((JMSServiceSession)iter.next()).decrementEnlistedCount();
                }
            }
            // finally, remove association in main map
            m_transactions.remove(tx);
        }
    }
    
    /**
     * Adds a tx/session pair to map.  Creates the set if necessary.
     */
    protected void addTxAssociation(Transaction tx, Session session) {
        synchronized(m_transactions) {
            // grab the set of sessions for this transaction
            Set sessionSet = (Set)m_transactions.get(tx);
            // create one if it doesn't exist
            if(sessionSet == null) {
                // Stored in a set, so adding the same session to a transaction twice keeps a
                // single entry.
                sessionSet = new HashSet();
                m_transactions.put(tx, sessionSet);
            }
            // add the session
            sessionSet.add(session);
        }
    }


	//--------------------------------------------------------------------------------------
    // METHODS DELEGATED TO THE ACTUAL JMS CONNECTION (NON-XA, PROVIDER DEPENDENT)
	//--------------------------------------------------------------------------------------
	public String getClientID() throws JMSException {
		// These delegate to the non-XA vendor connection passed to the constructor.
		return m_standardConn.getClientID();		
	}
    public ExceptionListener getExceptionListener() throws JMSException {
		return m_standardConn.getExceptionListener();
	}
    public ConnectionMetaData getMetaData() throws JMSException {
		return m_standardConn.getMetaData();
	}
    public void setClientID(String id) throws JMSException {
		m_standardConn.setClientID(id);
	}
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
		m_standardConn.setExceptionListener(listener);
	}
    public void start() throws JMSException {
		m_standardConn.start();
	}
    public void stop() throws JMSException {
		m_standardConn.stop();
	}
}
