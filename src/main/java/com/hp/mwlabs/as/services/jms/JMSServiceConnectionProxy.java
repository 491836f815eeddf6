package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * What an application holds as its connection: one proxy for each createConnection call, over a
 * {@link JMSServiceConnection} that proxies may share. Closing the proxy closes its sessions and
 * consumers and gives the connection back to the pool.
 */
public abstract class JMSServiceConnectionProxy implements Connection
{
   public static final String CLASS = JMSServiceConnectionProxy.class.getName();

   /**
    * @return the service connection behind the proxy
    */
   public JMSServiceConnection getServiceConnection()
   {
      return m_connection;
   }

   /**
    * @return true once the proxy is closed
    */
   public boolean isClosed()
   {
      return m_closed;
   }

   /**
    * @throws JMSException an IllegalStateException once the proxy is closed
    */
   protected void checkIfClosed() throws JMSException
   {
      if (m_closed)
         throw new IllegalStateException(ResourceManager.getString(CLASS, "closed", "closed"));
   }

   public void close() throws JMSException
   {
      synchronized (this)
      {
         if (m_closed)
            return;
         m_closed = true;
      }
      m_connection.close(this);
   }

   public String getClientID() throws JMSException
   {
      checkIfClosed();
      return m_connection.getClientID();
   }

   public void setClientID(String id) throws JMSException
   {
      checkIfClosed();
      m_connection.setClientID(id);
   }

   public ConnectionMetaData getMetaData() throws JMSException
   {
      checkIfClosed();
      return m_connection.getMetaData();
   }

   public ExceptionListener getExceptionListener() throws JMSException
   {
      checkIfClosed();
      return m_connection.getExceptionListener();
   }

   public void setExceptionListener(ExceptionListener listener) throws JMSException
   {
      checkIfClosed();
      m_connection.setExceptionListener(listener);
   }

   public void start() throws JMSException
   {
      checkIfClosed();
      m_connection.start();
   }

   public void stop() throws JMSException
   {
      checkIfClosed();
      m_connection.stop();
   }

   public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
   {
      checkIfClosed();
      return m_connection.createSession(transacted, acknowledgeMode, this);
   }

   public ConnectionConsumer createConnectionConsumer(Destination destination, String selector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException
   {
      checkIfClosed();
      ConnectionConsumer cc = m_connection.m_standardConn.createConnectionConsumer(destination,
         selector, sessionPool, maxMessages);
      m_connection.addConnectionConsumerToProxyList(cc, this);
      return cc;
   }

   /**
    * Refused, as JMS asks of a queue connection; the topic proxy overrides it.
    */
   public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
      String subscriptionName, String selector, ServerSessionPool sessionPool, int maxMessages)
      throws JMSException
   {
      throw new IllegalStateException(ResourceManager.getString(CLASS,
         "notTopicConnection", "not a topic connection"));
   }

   protected JMSServiceConnection m_connection;
   private boolean m_closed;
}
