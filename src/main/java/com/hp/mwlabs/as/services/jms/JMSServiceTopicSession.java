package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

/**
 * The topic session an application gets from a topic connection of the service. Each call that
 * makes a subscriber or publisher first enlists the session in the thread's JTA transaction,
 * then goes to the vendor session of that transaction.
 */
public class JMSServiceTopicSession extends JMSServiceSession implements TopicSession
{
   public static final String CLASS = JMSServiceTopicSession.class.getName();

   /**
    * A session over vendor sessions of a connection without XA, made as they are needed.
    *
    * @param ackMode the acknowledge mode
    * @param transacted true for a transacted session
    * @param proxy the connection proxy that made the session
    */
   public JMSServiceTopicSession(int ackMode, boolean transacted,
      JMSServiceConnectionProxy proxy)
   {
      super(ackMode, transacted, proxy);
   }

   /**
    * A session over a vendor XA session.
    *
    * @param xaSession the vendor XA session
    * @param ackMode the acknowledge mode
    * @param transacted true for a transacted session
    * @param proxy the connection proxy that made the session
    * @throws JMSException if the vendor session fails
    */
   public JMSServiceTopicSession(XATopicSession xaSession, int ackMode, boolean transacted,
      JMSServiceConnectionProxy proxy) throws JMSException
   {
      super(xaSession, xaSession.getTopicSession(), ackMode, transacted, proxy);
   }

   private TopicSession topicSession() throws JMSException
   {
      enlistWithTM();
      return (TopicSession)getVendorSession();
   }

   public TopicSubscriber createSubscriber(Topic topic) throws JMSException
   {
      TopicSubscriber subscriber = topicSession().createSubscriber(topic);
      commitLocalTxForXAConnection();
      return subscriber;
   }

   public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal)
      throws JMSException
   {
      TopicSubscriber subscriber = topicSession().createSubscriber(topic, selector, noLocal);
      commitLocalTxForXAConnection();
      return subscriber;
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
   {
      TopicSubscriber subscriber = topicSession().createDurableSubscriber(topic, name);
      commitLocalTxForXAConnection();
      return subscriber;
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
      boolean noLocal) throws JMSException
   {
      TopicSubscriber subscriber =
         topicSession().createDurableSubscriber(topic, name, selector, noLocal);
      commitLocalTxForXAConnection();
      return subscriber;
   }

   public TopicPublisher createPublisher(Topic topic) throws JMSException
   {
      TopicPublisher publisher = topicSession().createPublisher(topic);
      commitLocalTxForXAConnection();
      return publisher;
   }

   public Topic createTopic(String name) throws JMSException
   {
      return topicSession().createTopic(name);
   }

   public TemporaryTopic createTemporaryTopic() throws JMSException
   {
      return topicSession().createTemporaryTopic();
   }

   public void unsubscribe(String name) throws JMSException
   {
      topicSession().unsubscribe(name);
      commitLocalTxForXAConnection();
   }

   public Queue createQueue(String name) throws JMSException
   {
      throw notQueueSession();
   }

   public QueueBrowser createBrowser(Queue queue) throws JMSException
   {
      throw notQueueSession();
   }

   public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException
   {
      throw notQueueSession();
   }

   public TemporaryQueue createTemporaryQueue() throws JMSException
   {
      throw notQueueSession();
   }

   private static IllegalStateException notQueueSession()
   {
      return new IllegalStateException(ResourceManager.getString(CLASS, "notQueueSession",
         "not a queue session"));
   }
}
