package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.ResourceManager;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueSession;

/**
 * The queue session an application gets from a queue connection of the service. Each call that
 * makes a receiver, sender or browser first enlists the session in the thread's JTA transaction,
 * then goes to the vendor session of that transaction.
 */
public class JMSServiceQueueSession extends JMSServiceSession implements QueueSession
{
   public static final String CLASS = JMSServiceQueueSession.class.getName();

   /**
    * A session over vendor sessions of a connection without XA, made as they are needed.
    *
    * @param ackMode the acknowledge mode
    * @param transacted true for a transacted session
    * @param proxy the connection proxy that made the session
    */
   public JMSServiceQueueSession(int ackMode, boolean transacted,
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
   public JMSServiceQueueSession(XAQueueSession xaSession, int ackMode, boolean transacted,
      JMSServiceConnectionProxy proxy) throws JMSException
   {
      super(xaSession, xaSession.getQueueSession(), ackMode, transacted, proxy);
   }

   private QueueSession queueSession() throws JMSException
   {
      enlistWithTM();
      return (QueueSession)getVendorSession();
   }

   public QueueReceiver createReceiver(Queue queue) throws JMSException
   {
      QueueReceiver receiver = queueSession().createReceiver(queue);
      commitLocalTxForXAConnection();
      return receiver;
   }

   public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException
   {
      QueueReceiver receiver = queueSession().createReceiver(queue, selector);
      commitLocalTxForXAConnection();
      return receiver;
   }

   public QueueSender createSender(Queue queue) throws JMSException
   {
      QueueSender sender = queueSession().createSender(queue);
      commitLocalTxForXAConnection();
      return sender;
   }

   public QueueBrowser createBrowser(Queue queue) throws JMSException
   {
      QueueBrowser browser = queueSession().createBrowser(queue);
      commitLocalTxForXAConnection();
      return browser;
   }

   public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException
   {
      QueueBrowser browser = queueSession().createBrowser(queue, selector);
      commitLocalTxForXAConnection();
      return browser;
   }

   public Queue createQueue(String name) throws JMSException
   {
      return queueSession().createQueue(name);
   }

   public TemporaryQueue createTemporaryQueue() throws JMSException
   {
      return queueSession().createTemporaryQueue();
   }

   public Topic createTopic(String name) throws JMSException
   {
      throw notTopicSession();
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
   {
      throw notTopicSession();
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
      boolean noLocal) throws JMSException
   {
      throw notTopicSession();
   }

   public TemporaryTopic createTemporaryTopic() throws JMSException
   {
      throw notTopicSession();
   }

   public void unsubscribe(String name) throws JMSException
   {
      throw notTopicSession();
   }

   private static IllegalStateException notTopicSession()
   {
      return new IllegalStateException(ResourceManager.getString(CLASS, "notTopicSession",
         "not a topic session"));
   }
}
