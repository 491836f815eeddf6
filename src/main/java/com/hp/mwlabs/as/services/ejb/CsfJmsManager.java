/*
 * Lets the message-driven bean container reach destinations, connection factories and connections
 * through the kernel's JMS service, which is acquired in the constructor and given back by
 * release. Destinations come straight from the service, and factories are asked for with the fixed
 * Container authorization. Connections are created by the factory passed in. getConnectionForProxy
 * and getXaResourceFromSession unwrap the service's own connection and session types and return
 * null for any other object. destroyConnection depends on getConnectionForProxy to refuse
 * connections the service did not make.
 */
package com.hp.mwlabs.as.services.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.jms.JMSService;
import com.hp.mwlabs.as.services.jms.JMSServiceConnection;
import com.hp.mwlabs.as.services.jms.JMSServiceConnectionProxy;
import com.hp.mwlabs.as.services.jms.JMSServiceSession;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;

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
 * The JmsManager of the message-driven beans over the kernel's JMS service: factories with
 * container authorization, pooled connections of the service.
 */
public class CsfJmsManager implements JmsManager
{
   public static final String CLASS = CsfJmsManager.class.getName();

   /**
    * @param context the context of the EJB container service
    * @throws ServiceException if the kernel has no JMS service
    */
   public CsfJmsManager(ServiceContext context) throws ServiceException
   {
      m_context = context;
      // A kernel without a JMS service makes this throw ServiceException; EjbContainerService
      // catches it and runs without message-driven beans.
      m_jms = (JMSService)context.acquireService(JMSService.class, -1, null);
   }

   /**
    * Gives the JMS service back to the kernel.
    */
   public void release()
   {
      try
      {
         // A failure to give the service back is logged, not thrown, so the caller's shutdown
         // carries on.
         m_context.releaseService(m_jms);
      }
      catch (Exception e)
      {
         m_logger.warn("cantRelease", e.toString());
      }
   }

   public Topic getTopic(String destinationId) throws JMSException
   {
      return m_jms.getTopic(destinationId);
   }

   public Queue getQueue(String destinationId) throws JMSException
   {
      return m_jms.getQueue(destinationId);
   }

   public TopicConnectionFactory getTopicConnectionFactory(String connectionFactoryId)
      throws JMSException
   {
      // The same Container value goes to both factory lookups, here and for queues.
      return m_jms.getTopicConnectionFactory(connectionFactoryId, CONTAINER);
   }

   public QueueConnectionFactory getQueueConnectionFactory(String connectionFactoryId)
      throws JMSException
   {
      return m_jms.getQueueConnectionFactory(connectionFactoryId, CONTAINER);
   }

   public TopicConnection createTopicConnection(TopicConnectionFactory factory)
      throws JMSException
   {
      return factory.createTopicConnection();
   }

   public QueueConnection createQueueConnection(QueueConnectionFactory factory)
      throws JMSException
   {
      return factory.createQueueConnection();
   }

   public Object getConnectionForProxy(Connection connection)
   {
      // Only a JMSServiceConnectionProxy yields its service connection; any other connection, null
      // included, gives null.
      return connection instanceof JMSServiceConnectionProxy
         ? ((JMSServiceConnectionProxy)connection).getServiceConnection() : null;
   }

   public XAResource getXaResourceFromSession(Session session)
   {
      // Only a session of the JMS service has an XAResource here; other sessions give null.
      return session instanceof JMSServiceSession ? ((JMSServiceSession)session).getXAResource()
         : null;
   }

   public void destroyConnection(Connection connection) throws JMSException
   {
      JMSServiceConnection conn = (JMSServiceConnection)getConnectionForProxy(connection);
      // A connection that getConnectionForProxy could not unwrap is rejected with a JMSException
      // that names it, before anything is changed.
      if (conn == null)
         throw new JMSException(ResourceManager.formatString(CLASS, "notServiceConnection",
            "Not a connection of the JMS service: {0}", String.valueOf(connection)));
      // The service connection is marked invalid first and then destroyed.
      conn.setValid(false);
      conn.destroyConnection();
   }

   private static final String CONTAINER = "Container";
   private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private ServiceContext m_context;
   private JMSService m_jms;
}
