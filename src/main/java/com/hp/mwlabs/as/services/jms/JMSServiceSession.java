package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XASession;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Session wrapper for Topic Sessions and Queue Sessions. Each session can be contained within
 * a transaction, at which point it will be enlisted with the resource manager.
 * 
 */
public abstract class JMSServiceSession implements Session
{

    public synchronized void close() throws JMSException
    {
        // The session closes when not enlisted or when in XA mode, which delists first. A non-XA
        // session that is still enlisted returns without touching its vendor sessions.
        if (!isEnlisted() || m_usingXA)
        {
            if (isEnlisted())
            {
                // Delisting comes before closing the vendor sessions so the XA resource is ended
                // while its session is still open.
                delistResource();
            }

            // close all of the associated vendor sessions; a failing close is thrown once the
            // others are closed and this session is removed from the connection
            JMSException failure = null;
            Collection sessions = m_sessions.sessions();
            if (sessions != null)
            {
                Iterator iter = sessions.iterator();
                while (iter.hasNext())
                {
                    try
                    {
                        ((Session) iter.next()).close();
                    }
                    catch (JMSException e)
                    {
                        failure = e;
                    }
                }
                // Clearing the map means a later getVendorSession starts over with a fresh vendor
                // session.
                m_sessions.clear();
            }

            // close the XASession if there was one
            if (m_xaSession != null)
            {
                try
                {
                    m_xaSession.close();
                }
                catch (JMSException e)
                {
                    failure = e;
                }
            }

            // remove this session from the connection's vector of sessions
            m_proxy.getServiceConnection().removeSession(m_proxy, this);
            if (failure != null)
                throw failure;

        }
        else
        {
            // do nothing - the tx will close this session when completed
            return;
        }
    }

    /**
	 * Gets the actual, vendor JMS Session for this Service Session. This is currently a one-to-one
	 * map and provided as a convenience.
	 * 
	 * @return Session The Vendor session.
	 */
    public Session getActualSession() throws JMSException
    {
        // Returns null if no vendor session exists yet; unlike getVendorSession, this never
        // creates one.
        return m_sessions.getSession();
    }

    /**
	 * Gets a vendor session appropriate to the Java transaction, creating it if necessary.
	 * 
	 * @return Session The vendor Session.
	 */
    protected Session getVendorSession() throws JMSException
    {
        Session session = m_sessions.getSession();

        // a session hasn't been created for the transaction, so create one
        if (session == null)
        {
            // Vendor sessions are created lazily, so the first message, listener or commit call
            // opens one with the requested transacted and acknowledge values.
            session = m_proxy.getServiceConnection().createVendorSession(m_transacted, m_ackMode);
            m_sessions.putSession(session);
        }

        return session;
    }

    public MessageListener getMessageListener() throws JMSException
    {
        return getVendorSession().getMessageListener();
    }

    public TextMessage createTextMessage() throws JMSException
    {
        return getVendorSession().createTextMessage();
    }

    public TextMessage createTextMessage(String message) throws JMSException
    {
        return getVendorSession().createTextMessage(message);
    }

    public BytesMessage createBytesMessage() throws JMSException
    {
        return getVendorSession().createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException
    {
        return getVendorSession().createMapMessage();
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        return getVendorSession().createStreamMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException
    {
        return getVendorSession().createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable message) throws JMSException
    {
        return getVendorSession().createObjectMessage(message);
    }

    public Message createMessage() throws JMSException
    {
        return getVendorSession().createMessage();
    }

    public void commit() throws JMSException
    {
        Transaction tx = null;
        try
        {
            tx = JMSProviderService.getTransactionManager().getTransaction();
        }
        catch (SystemException e)
        {
            m_logger.warn("unableToGetTxInCommit", e);
        }

        // A local commit is refused only when the session is transacted and the thread has a JTA
        // transaction. If getTransaction failed, tx stays null and the vendor commit proceeds.
        if (m_transacted && (tx != null))
        {
            throw new JMSException(ResourceManager.getString(CLASS, "cantCallLocalCommit"));
        }
        else
        // we have a transacted vendor session that is not in the middle of an XA
        // tx
        {
            getVendorSession().commit();
        }
    }

    public void rollback() throws JMSException
    {
        Transaction tx = null;
        try
        {
            tx = JMSProviderService.getTransactionManager().getTransaction();
        }
        catch (SystemException e)
        {
            m_logger.warn("unableToGetTxInRollback");
        }

        // Same rule as commit. The failure is logged without the exception, and tx stays null.
        if (m_transacted && (tx != null))
        {
            throw new JMSException(ResourceManager.getString(CLASS, "cantCallLocalRollback"));
        }
        else
        // we have a transacted vendor session that is not in the middle of an XA
        // tx
        {
            getVendorSession().rollback();
        }
    }

    public boolean getTransacted() throws JMSException
    {
        // Reports the flag requested at creation, not the vendor session's setting.
        return m_transacted;
    }

    public void recover() throws JMSException
    {
        getVendorSession().recover();
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        getVendorSession().setMessageListener(listener);
    }

    public void run()
    {
        try
        {
            // Session.run declares no checked exceptions, so a JMSException is logged and
            // swallowed.
            getVendorSession().run();
        }
        catch (JMSException e)
        {
            m_logger.error("cantRun", e.toString());
        }
    }

    /**
	 * Gets the XA resource associated with this Session, if any. This method is used by
	 * the container to return a resource when it is enlisting this object with the
	 * transaction manager.
	 * 
	 * @return javax.transaction.xa.XAResource A XAResource object which represents this session, if the session is
	 *         running in XA mode. Otherwise null.
	 */
    public XAResource getXAResource()
    {
        return m_xaResource;
    }

    /**
	 * Commits the Session, if the session isn't running in a JTA transaction. The TM
	 * responds to an invocation of commit() on a session by invoking commit() on the
	 * JMS Session. However, if the session isn't running in a global transaction, the
	 * TM will never invoke this method so we need to do it ourselves.
	 */
    protected void commitLocalTxForXAConnection()
    {
        // if we're using XA but not transacted, then commit this session
        // if there isn't already a Trasnaction in progress
        if (m_usingXA && !m_transacted)
        {
            try
            {
                TransactionManager tm = JMSProviderService.getTransactionManager();
                Transaction tx = tm.getTransaction();
                // The commit happens only when the thread has no transaction. commit() then
                // reaches the vendor session, and any failure is logged rather than thrown.
                if (tx == null)
                {
                    m_logger.debug("doingLocalCommit");
                    commit();
                }
            }
            catch (Exception e)
            {
                m_logger.warn("unableToCommit", e.toString());
            }
        }
    }

    /**
	 * Enlist this session with the global transaction if necessary.
	 */
    protected void enlistWithTM() throws JMSException
    {
        TransactionManager tm = JMSProviderService.getTransactionManager();
        JMSServiceConnection conn = m_proxy.getServiceConnection();
        Transaction tx = null;

        // A missing transaction manager is an error here, whereas delistResource only logs it.
        if (tm == null)
        {
            m_logger.warn("TransactionManagerIsNull");
            throw new JMSException(ResourceManager.getString(CLASS, "TransactionManagerIsNull"));
        }

        try
        {
            tx = tm.getTransaction();
        }
        catch (SystemException se)
        {
            m_logger.warn("errorGettingTx");
            throw new JMSException(ResourceManager.formatString(CLASS, "errorGettingTx", "An exception occurred while trying to get the current transaction: {0}", se.toString()));
        }

        // if tx != null, it means that a JTA transaction exists for this thread
        // if the connection isn't already enlisted in the current transaction
        // then add the resource
        if ((tx != null) && !conn.isEnlisted(tx, this))
        {
            // if the transaction is != null and the connection isn't already
            // enlisted in it, then enlist the tx
            m_logger.info("enlistingJmsResource");

            try
            {
                // A non-XA, non-transacted session enlists no resource but is still associated
                // with the transaction below.
                if (m_usingXA || m_transacted)
                {
                    tx.enlistResource(m_xaResource);
                }
                else
                {
                    m_logger.warn("nonTransactedSession");
                }

                // enlist the session by registering a sync with the tx
                // and putting this session in the connection's hashtable
                synchronized (m_lock)
                {
                    // m_lock is per session, so this block serializes only enlistment calls made
                    // on this session.
                    if (!conn.isEnlisted(tx))
                    {
                        // if the tx isn't already in the list of enlisted txs,
                        // then add a synchronization object to handle the tx's
                        // condition when it completes.
                        tx.registerSynchronization(new TxSynchronization(tx, m_proxy));
                    }

                    // count the enlistment once for each session that removeTxAssociation
                    // counts down
                    incrementEnlistedCount();
                    // add this tx-session association
                    conn.addTxAssociation(tx, this);
                }
            }
            catch (RollbackException re)
            {
                // we can't enlist with tx marked for rollback only
                m_logger.warn("enlistFailedRollbackOnly");
                // Rollback-only can be reported by either enlistResource or
                // registerSynchronization. Both become this JMSException.
                throw new JMSException(ResourceManager.formatString(CLASS, "enlistFailed", "Unable to enlist JMS resource because tx is marked for rollback only: {0}", re.toString()));
            }
            catch (SystemException se)
            {
                // some error occurred while enlisting
                m_logger.warn("enlistFailedSystem");
                throw new JMSException(ResourceManager.formatString(CLASS, "enlistFailedSystem", "Unable to enlist JMS resource due to a System Exception: {0}", se.toString()));
            }
        }
        // else this operation is occurring in an XA session that isn't
        // in a tx, given the preconditions that we set in our connection
        // factories. although technically, this is part of an XA tx
        // that will only be as big as this method
    }

    /**
	 * Try to delist the resource from the transaction rather than letting the TM do it.
	 * This is done because whenever we call methods on a session or consumer, such as receive(),
	 * the TM will automatically delist the resource from the tx. Since this occurs outside
	 * of the API, we need some way of letting our code respond to these events.
	 */
    private void delistResource()
    {
        // Every exception here is absorbed, so close() continues whatever delisting does.
        try
        {
            if (m_usingXA)
            {
                TransactionManager tm = JMSProviderService.getTransactionManager();
                if (tm != null)
                {
                    Transaction tx = tm.getTransaction();
                    if (tx != null)
                    {
                        // get the status
                        int status = 0;
                        try
                        {
                            // If getStatus fails, status stays 0, which equals
                            // Status.STATUS_ACTIVE, so the resource is delisted with TMSUCCESS.
                            status = tx.getStatus();
                        }
                        catch (SystemException se)
                        {
                            // we should ideally get the status before we delist,
                            // but
                            // we can work around it in most cases if we can't
                            m_logger.debug("unableToGetStatus");
                        }

                        // A rollback-only transaction is delisted with TMFAIL; any other status
                        // uses TMSUCCESS.
                        if (status == Status.STATUS_MARKED_ROLLBACK)
                            tx.delistResource(m_xaResource, XAResource.TMFAIL);
                        else
                            tx.delistResource(m_xaResource, XAResource.TMSUCCESS);
                    }
                    else
                    {
                        m_logger.debug("transactionIsNull");
                    }
                }
                else
                {
                    // shouldn't happen, log just in case
                    m_logger.warn("unableToGetTM");
                }
            }
        }
        catch (Exception e)
        {
            // this is absorbed
            m_logger.warn("exceptionDuringDelistment", e.toString());
        }
    }

    /**
	 * Returns whether or not this Session was created in XA mode or not.
	 * 
	 * @return boolean true if the session is using an XA Connection.
	 */
    public boolean isUsingXA()
    {
        return m_usingXA;
    }

    /**
	 * Method for internal use only. Increments the number of times this object is enlisted
	 * within a particular transaction.
	 */
    public void incrementEnlistedCount()
    {
        // Not synchronized. The call in enlistWithTM runs while holding m_lock.
        m_enlistedCount++;
    }

    /**
	 * Method for internal use only. Decrements the number of times this object is enlisted
	 * with a particular transaction.
	 */
    public void decrementEnlistedCount()
    {
        m_enlistedCount--;
    }

    /**
	 * Method for internal use only. Returns whether this object is enlisted within some transaction.
	 */
    public boolean isEnlisted()
    {
        // Any nonzero count counts as enlisted, including a count driven below zero.
        return (m_enlistedCount != 0);
    }

    /**
     * A session over vendor sessions of a connection without XA, made as they are needed.
     *
     * @param ackMode the acknowledge mode
     * @param transacted true for a transacted session
     * @param proxy the connection proxy that made the session
     */
    protected JMSServiceSession(int ackMode, boolean transacted, JMSServiceConnectionProxy proxy)
    {
        m_proxy = proxy;
        m_ackMode = ackMode;
        m_transacted = transacted;
        m_sessions = new TxToSessionMap(false);
        if (transacted)
            m_xaResource = new LocalTransactionXAResource(m_sessions);
    }

    /**
     * A session over a vendor XA session.
     *
     * @param xaSession the vendor XA session
     * @param session the queue or topic session of the XA session
     * @param ackMode the acknowledge mode
     * @param transacted true for a transacted session
     * @param proxy the connection proxy that made the session
     * @throws JMSException if the vendor session fails
     */
    protected JMSServiceSession(XASession xaSession, Session session, int ackMode,
        boolean transacted, JMSServiceConnectionProxy proxy) throws JMSException
    {
        m_proxy = proxy;
        m_ackMode = ackMode;
        m_transacted = transacted;
        m_usingXA = true;
        m_sessions = new TxToSessionMap(true);
        m_xaSession = xaSession;
        m_xaResource = xaSession.getXAResource();
        m_sessions.putSession(session);
    }

    public int getAcknowledgeMode() throws JMSException
    {
        return m_ackMode;
    }

    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        enlistWithTM();
        MessageProducer producer = getVendorSession().createProducer(destination);
        commitLocalTxForXAConnection();
        return producer;
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        return createConsumer(destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String selector)
        throws JMSException
    {
        return createConsumer(destination, selector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String selector,
        boolean noLocal) throws JMSException
    {
        enlistWithTM();
        MessageConsumer consumer = getVendorSession().createConsumer(destination, selector, noLocal);
        commitLocalTxForXAConnection();
        return consumer;
    }

    protected TxToSessionMap m_sessions = null;

    protected XAResource m_xaResource = null;

    // if we are running within an XA connection, this is the XA Session
    protected XASession m_xaSession = null;

    // reference to the connection proxy that spawned this session
    protected JMSServiceConnectionProxy m_proxy = null;

    protected boolean m_transacted = false;

    protected int m_ackMode;

    protected boolean m_usingXA = false;

    protected int m_enlistedCount = 0;

    /**
     * A one-element array serves only as a monitor object for enlistWithTM. Each session has its
     * own.
     */
    private Object m_lock = new int[1];

    private static Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS = JMSServiceSession.class.getName();
}
