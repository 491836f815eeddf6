package com.hp.mwlabs.j2ee.containers.ejb.services;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.transaction.xa.XAResource;

/**
 * The server's JMS service as the message-driven bean container sees it: destinations and
 * connection factories by their configured names, connections, the XA resource of a session and
 * the removal of a broken connection.
 */
public interface JmsManager
{
   /**
    * @param destinationId the configured name of a topic
    * @return the topic
    * @throws JMSException if the name is unknown or the vendor fails
    */
   public Topic getTopic(String destinationId) throws JMSException;

   /**
    * @param destinationId the configured name of a queue
    * @return the queue
    * @throws JMSException if the name is unknown or the vendor fails
    */
   public Queue getQueue(String destinationId) throws JMSException;

   /**
    * @param connectionFactoryId the configured name of a topic connection factory
    * @return the factory, with container authorization
    * @throws JMSException if the name is unknown
    */
   public TopicConnectionFactory getTopicConnectionFactory(String connectionFactoryId)
      throws JMSException;

   /**
    * @param connectionFactoryId the configured name of a queue connection factory
    * @return the factory, with container authorization
    * @throws JMSException if the name is unknown
    */
   public QueueConnectionFactory getQueueConnectionFactory(String connectionFactoryId)
      throws JMSException;

   /**
    * @param factory a factory of this manager
    * @return a new, stopped connection
    * @throws JMSException if no connection can be made
    */
   public TopicConnection createTopicConnection(TopicConnectionFactory factory)
      throws JMSException;

   /**
    * @param factory a factory of this manager
    * @return a new, stopped connection
    * @throws JMSException if no connection can be made
    */
   public QueueConnection createQueueConnection(QueueConnectionFactory factory)
      throws JMSException;

   /**
    * @param connection a connection of this manager
    * @return the object that stands for the vendor connection behind it: connections that share
    *    one vendor connection answer the same object
    */
   public Object getConnectionForProxy(Connection connection);

   /**
    * @param session a session of a connection of this manager
    * @return the XA resource that enlists the session's work in a transaction
    */
   public XAResource getXaResourceFromSession(Session session);

   /**
    * Closes the vendor connection behind a connection and takes it out of use, so that the next
    * connection is a new one.
    *
    * @param connection a connection of this manager
    * @throws JMSException if the connection is not one of this manager
    */
   public void destroyConnection(Connection connection) throws JMSException;
}
