/*
 * Builds the vendor objects for the JMS service from one broker URL that init stores. Each
 * connection factory, plain or XA, topic or queue, is a new ActiveMQ factory on that URL, and each
 * destination is made directly from its name, so no lookup is done. init must run before any
 * factory getter, because they read the URL it sets. The connection config passed to the getters
 * is not read, so every connection of this provider reaches the same broker.
 */
package com.hp.mwlabs.as.services.jms.providers.sonic;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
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

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * The provider of <code>&lt;provider-type vendor="sonic"/&gt;</code>, the default: a broker at the
 * <code>provider-url</code> (<code>host:port</code>, or a URL with its scheme) and destinations
 * by their names, with no naming service. SonicMQ's broker and client cannot be had here; this
 * provider runs on the ActiveMQ broker and client that stand in for them.
 */
public class SonicJMSProvider implements JMSProvider
{
   public static final String CLASS = SonicJMSProvider.class.getName();

   public void init(JMSProviderConfig config) throws ProviderCreationException
   {
      String url = config.getProviderUrl();
      if (url == null || url.trim().length() == 0)
         throw new ProviderCreationException(ResourceManager.getString(CLASS, "urlIsNull",
            "no provider-url"));
      url = url.trim();
      m_brokerUrl = url.indexOf("://") < 0 ? "tcp://" + url : url;
   }

   public Topic getTopic(String name) throws JMSException
   {
      return new ActiveMQTopic(name);
   }

   public Queue getQueue(String name) throws JMSException
   {
      return new ActiveMQQueue(name);
   }

   public TopicConnectionFactory getTopicConnectionFactory(JMSConnectionConfig config)
      throws JMSException
   {
      // Each call returns a new factory; the topic and queue getters build the same class on the
      // same URL.
      return new ActiveMQConnectionFactory(m_brokerUrl);
   }

   public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig config)
      throws JMSException
   {
      return new ActiveMQConnectionFactory(m_brokerUrl);
   }

   public XATopicConnectionFactory getXATopicConnectionFactory(JMSConnectionConfig config)
      throws JMSException
   {
      // The XA factories use the same URL as the plain ones, so a connection with useXA reaches
      // the same broker.
      return new ActiveMQXAConnectionFactory(m_brokerUrl);
   }

   public XAQueueConnectionFactory getXAQueueConnectionFactory(JMSConnectionConfig config)
      throws JMSException
   {
      return new ActiveMQXAConnectionFactory(m_brokerUrl);
   }

   public boolean isXACapable()
   {
      // Returned without any check, because both XA getters always return a factory.
      return true;
   }

   public String getVendorId()
   {
      return "SonicMQ";
   }

   private String m_brokerUrl;
}
