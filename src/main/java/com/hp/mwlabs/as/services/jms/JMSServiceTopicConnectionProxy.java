/*
 * Exposes a pooled JMSServiceTopicConnection to clients as a plain TopicConnection. Each topic
 * method calls the inherited checkIfClosed first, then forwards to the wrapped connection with
 * this proxy as an extra argument, so consumers and sessions are recorded against the proxy that
 * made them.
 */
package com.hp.mwlabs.as.services.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class JMSServiceTopicConnectionProxy extends JMSServiceConnectionProxy implements TopicConnection
{

	/**
	 * Constructor
	 */
	public JMSServiceTopicConnectionProxy(JMSServiceTopicConnection conn)
	{
		m_connection = conn;
        // Registration happens after m_connection is set, so the connection is never handed a
        // proxy with no target.
        conn.registerProxy(this);
	}

	/**
	 * Implement TopicConnection delegate to real JMSServiceTopicConnection
	 */
	public ConnectionConsumer createConnectionConsumer(Topic topic, 
			String messageSelector, ServerSessionPool sessionPool, 
			int maxMessages) throws JMSException
	{
        checkIfClosed();
		// Passing this lets the connection add the new consumer to this proxy's list.
		return ((JMSServiceTopicConnection)m_connection).createConnectionConsumer(topic, messageSelector, 
				sessionPool, maxMessages, this);
	}

	/**
	 * Implement TopicConnection delegate to real JMSServiceTopicConnection
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, 
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException
	{
        checkIfClosed();
		return ((JMSServiceTopicConnection)m_connection).createDurableConnectionConsumer(
            topic, subscriptionName, messageSelector, sessionPool, maxMessages, this);
	}

	/**
	 * Implement TopicConnection delegate to real JMSServiceTopicConnection
	 */
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
			throws JMSException
    {
        checkIfClosed();
        // The cast holds because the constructor only accepts a JMSServiceTopicConnection.
        return ((JMSServiceTopicConnection)m_connection).createTopicSession(transacted, acknowledgeMode, this);
	}

}
