package com.hp.mwlabs.as.services.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class JMSServiceQueueConnectionProxy extends JMSServiceConnectionProxy implements QueueConnection
{
    /**
	 * Creates a JMSServiceQueueConnectionProxy that wraps a customer QueueConnection.
	 * 
	 * @param conn
	 *            The connection this proxy will wrap.
	 */
    public JMSServiceQueueConnectionProxy(JMSServiceQueueConnection conn)
    {
        // The connection is stored before registerProxy so it never sees a proxy without a
        // connection.
        super.m_connection = conn;
        // register this proxy with the connection so that if the underlying
        // connection
        // is ever broken, all proxies connected to the broken connection will have
        // some way
        // of knowing.

        conn.registerProxy(this);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool sessionPool,
            int maxMessages) throws JMSException
    {
        // A closed proxy rejects the call before delegating. Passing this ties the new consumer to
        // this proxy.
        checkIfClosed();
        return ((JMSServiceQueueConnection) super.m_connection).createConnectionConsumer(queue, selector, sessionPool,
                maxMessages, this);
    }

    public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException
    {
        checkIfClosed();
        // Passing this ties the session to this proxy, so closing the session removes it from this
        // proxy's entry on the connection.
        return ((JMSServiceQueueConnection) super.m_connection).createQueueSession(transacted, ackMode, this);
    }
}
