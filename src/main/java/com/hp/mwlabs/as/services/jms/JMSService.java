package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

/**
 * The kernel service interface of the JMS provider service: the configured connection factories
 * and destinations by their lookup names.
 */
public interface JMSService
{
   /**
    * @param lookupId the jndi-name of a <code>topic-connection-factory</code>
    * @param authType "Container" for the configured user, anything else for the application's
    * @return the wrapper factory
    * @throws JMSException if the name or its provider is not configured
    */
   public TopicConnectionFactory getTopicConnectionFactory(String lookupId, String authType)
      throws JMSException;

   /**
    * @param lookupId the jndi-name of a <code>queue-connection-factory</code>
    * @param authType "Container" for the configured user, anything else for the application's
    * @return the wrapper factory
    * @throws JMSException if the name or its provider is not configured
    */
   public QueueConnectionFactory getQueueConnectionFactory(String lookupId, String authType)
      throws JMSException;

   /**
    * @param lookupId the jndi-name of a <code>topic</code>
    * @return the vendor's topic
    * @throws JMSException if the name is not configured or the vendor has no such topic
    */
   public Topic getTopic(String lookupId) throws JMSException;

   /**
    * @param lookupId the jndi-name of a <code>queue</code>
    * @return the vendor's queue
    * @throws JMSException if the name is not configured or the vendor has no such queue
    */
   public Queue getQueue(String lookupId) throws JMSException;
}
