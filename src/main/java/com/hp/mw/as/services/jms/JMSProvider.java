package com.hp.mw.as.services.jms;

import com.hp.mwlabs.as.services.jms.ProviderCreationException;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * A JMS provider plug-in: gives the JMS provider service the destinations and connection
 * factories of one JMS vendor. Its class is named in the <code>jms-provider</code> element of the
 * server configuration and needs a public no-argument constructor.
 */
public interface JMSProvider
{
   /**
    * Prepares the provider, once, after its creation.
    *
    * @param config the settings of the <code>jms-provider</code> element
    * @throws ProviderCreationException if the vendor cannot be reached
    */
   public void init(JMSProviderConfig config) throws ProviderCreationException;

   /**
    * @param name the vendor's name of the topic
    * @return the vendor's topic
    * @throws JMSException if there is no such topic
    */
   public Topic getTopic(String name) throws JMSException;

   /**
    * @param name the vendor's name of the queue
    * @return the vendor's queue
    * @throws JMSException if there is no such queue
    */
   public Queue getQueue(String name) throws JMSException;

   public TopicConnectionFactory getTopicConnectionFactory(JMSConnectionConfig config)
      throws JMSException;

   public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig config)
      throws JMSException;

   public XATopicConnectionFactory getXATopicConnectionFactory(JMSConnectionConfig config)
      throws JMSException;

   public XAQueueConnectionFactory getXAQueueConnectionFactory(JMSConnectionConfig config)
      throws JMSException;

   /**
    * @return true if the provider gives XA connection factories
    */
   public boolean isXACapable();

   /**
    * @return a name of the vendor
    */
   public String getVendorId();
}
