package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

/**
 * Implementation of a JMS QueueConnection wrapper.
 * 
 */
public class JMSServiceQueueConnection extends JMSServiceConnection
{
    /**
	 * Creates a JMSServiceQueueConnection to wrap a JMS Queue Connection
	 * 
	 * @param sConn
	 *            A JMS QueueConnection in standard mode.
	 * @param xConn
	 *            A JMS QueueConnection in XA mode.
	 * @param pool
	 *            The pool that contains this connection.
	 * @param poolKey
	 *            The pool key for this connection.
	 */
    public JMSServiceQueueConnection(Connection sConn, XAConnection xConn, JMSConnectionConfig config, ObjectPool pool,
            PoolKey poolKey)
    {
        // Only the standard connection goes to the superclass; the XA connection is kept here. The
        // cast requires xConn to be an XAQueueConnection or null.
        super(sConn, config, pool, poolKey);
        m_xaQueueConn = (XAQueueConnection) xConn;
    }

    /**
	 * Creates a QueueConnectionConsumer from either a standard or XA Connection, depending on the connection config. See
	 * the JMS reference for QueueConnection.createConnectionConsumer().
	 * 
	 * @return javax.jms.ConnectionConsumer A ConnectionConsumer.
	 */
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool pool,
            int maxMsgs, JMSServiceConnectionProxy proxy) throws JMSException
    {
        // Consumers always come from the standard connection, even in XA mode. Each is recorded
        // against the proxy that asked for it.
        ConnectionConsumer cc = ((QueueConnection) m_standardConn).createConnectionConsumer(queue, messageSelector,
                pool, maxMsgs);
        // add the connection consumer to the list of connection consumers
        addConnectionConsumerToProxyList(cc, proxy);
        return cc;
    }

    /**
	 * Creates a JMSServiceQueueSession from either a standard or XA Connection, depending on the whether we have XA
	 * enabled or not. See the JMS reference for QueueConnection.createQueueSession().
	 * 
	 * @return javax.jms.QueueSession A QueueSession.
	 */
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy proxy)
            throws JMSException
    {
        return (QueueSession) createSession(transacted, acknowledgeMode, proxy);
    }

    protected Session getSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy proxy)
            throws JMSException
    {
        JMSServiceQueueSession serviceSession = null;

        if (!m_config.isUsingXA())
        {
            // The non-XA wrapper gets no vendor session here. JMSServiceSession.getVendorSession
            // creates one on first use through createVendorSession.
            serviceSession = new JMSServiceQueueSession(acknowledgeMode, transacted, proxy);
        }
        else
        {
            // The XA session takes no transacted or acknowledge arguments, so the wrapper keeps
            // the requested values itself.
            XAQueueSession session = m_xaQueueConn.createXAQueueSession();
            serviceSession = new JMSServiceQueueSession(session, acknowledgeMode, transacted, proxy);
        }

        return serviceSession;
    }

    /**
     * Always uses the standard connection, in XA mode too. Vendor sessions for message creation
     * and local commit come from here.
     */
    protected Session createVendorSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        return ((QueueConnection) m_standardConn).createQueueSession(transacted, acknowledgeMode);
    }

    protected void closeXaConnection() throws JMSException
    {
        m_logger.debug("closingXaConnection");

        // Guarded because the factory passes a null XA connection when XA is not configured.
        if (isUsingXA())
        {
            // synchronize on the Connection object when closing because the
            // connection should be thread-safe
            synchronized (m_xaQueueConn)
            {
                m_xaQueueConn.close();
            }
        }
    }

    /**
     * Null unless the factory built this connection in XA mode.
     */
    XAQueueConnection m_xaQueueConn = null;

    private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS = JMSServiceQueueConnection.class.getName();
}
