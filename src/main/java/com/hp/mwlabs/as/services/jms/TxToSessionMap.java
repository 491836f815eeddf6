package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.Collection;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * This class is responsible for linking JMS sessions to Transactions
 * for both Local and XA transactions
 *
 */

public class TxToSessionMap 
{
    /**
     * logging channel
     */
    private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
    private static final String CLASS = TxToSessionMap.class.getName() ;

    //map of Sessions(V) and their Transactions(K)
	private HashMap m_sessions;
    
    //map of Transactions(V) and their XIDs(K)
	private HashMap m_transactions;
    
    //XA or Local transactions being mapped
    private boolean m_usingXA = false;
    
    /**
     * Neither map is synchronized and this class takes no locks.
     */
    public TxToSessionMap(boolean usingXA)    
    {
        m_sessions = new HashMap();
        m_transactions = new HashMap();
		m_usingXA = usingXA;
    } 
    
    /**
     * Obtain the JMSServiceSession associated with the current
     * JTA transaction.
     */
    public Session getSession() throws JMSException
    {
        Session session = null;
        // In XA mode the single session sits under the null key, which HashMap allows.
        if (m_usingXA) 
        {
			//there is at most one Session for all globally transacted
			//work so we can use a "null" key to
			//the sessions map                
			session = (Session) m_sessions.get(null);
		} else 
		{
			//there is one Session for each transaction so we can use
			//the transaction as the key into the sessions map
			try {
				// With no active transaction getTransaction returns null, so this reads the same
				// null-key slot that putSession fills outside a transaction.
				session = (Session) m_sessions.get(JMSProviderService.getTransactionManager().getTransaction()); 
			} catch (SystemException e) {
				throw new JMSException( ResourceManager.formatString(CLASS,
						"getSessionCantGetTx",
						"Unable to get correct vendor Session because there was an exception while trying to get the current transaction: {0}",
						e.toString()));
			}
		}
        return session;
    }
    
    /**
     * Obtain the JMSServiceSession associated with the transaction
     * mapped to the given Xid.
     */
    public Session getSession(Xid xid) throws XAException
    {
    	// A null Xid is rejected before any lookup.
    	if (xid == null)
    		throw new XAException();
        
        // An unknown Xid, or one stored by putXidForNoTx, gives a null transaction, so the lookup
        // falls through to the session under the null key.
        Transaction tx = (Transaction) m_transactions.get(xid);
        return (Session) m_sessions.get(tx);
    }

    
    /**
     * Cache the current session for future lookup different ways depending on XA or non XA.
     */
    public void putSession(Session session) throws JMSException
    {
    	if (m_usingXA) 
		{
			//there is at most one Session for all globally transacted
			// work 
			m_sessions.put(null, session);
		}
        else
		{
			try{
				//if there is no active transaction then 
				//the key resolves to null which is just fine
				m_sessions.put(JMSProviderService.getTransactionManager().getTransaction(), session);
			}catch (SystemException e) {
				throw new JMSException( ResourceManager.formatString(CLASS, "putSessionCantGetTx",
						"Unable to cache Session because there was an exception while trying to get the current transaction: {0}",
						e.toString()));
			}
		}

    }
    
	public void putXid(Xid xid) throws XAException
	{
        if (xid == null)
        {
			//We shouldn't get here!
			throw new XAException( ResourceManager.getString(CLASS, "nullXidInPut"));
        }
        
		Transaction tx = null;

		try
		{
			tx = JMSProviderService.getTransactionManager().getTransaction();
		} catch (SystemException e)
		{
			throw new XAException( ResourceManager.formatString(CLASS, "putXidCantGetTx",
					"Unable to associate Xid to transaction because an exception occurred while trying to get the current tx: {0}",
					e.toString()));
		}
        
		// putXid requires an active transaction; Xids for work outside a transaction go through
		// putXidForNoTx instead.
		if (tx == null)
		{
			throw new XAException( ResourceManager.getString(CLASS, "putXidNullTx"));
       	}
        
        m_transactions.put(xid, tx);
    }

	public void putXidForNoTx(Xid xid) throws XAException
	{
		if (xid == null)
		{
			throw new XAException( ResourceManager.getString(CLASS, "nullXid"));
		}

		// Mapping to null makes getSession(xid) return the session stored under the null key.
		m_transactions.put(xid, null);
	}

    public void clear()
    {
        // Both maps are cleared together so no Xid is left pointing at a transaction whose session
        // is gone.
        m_sessions.clear();
        m_transactions.clear();
    }
    
	public Collection sessions()
	{
		// This is a live view of the map, so later puts and clear show through it.
		return m_sessions.values();
	}

}
