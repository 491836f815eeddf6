package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

/**
 * ServerSessionPool
 * represents a connectionConsumer's session pool from which ServerSession's can be acquired.
 */
public class ServerSessionPool implements javax.jms.ServerSessionPool {

  private Connection m_connection = null;
  private MessageDrivenEjbDeploymentDescriptor m_dd = null;
  private ServerSessionObjectPoolService m_pool = null;

  // Logger
  private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
  // the fully qualified name of this class used for logging
  private static final String CLASS = ServerSessionPool.class.getName();

  public ServerSessionPool(Connection connection, MessageDrivenEjbDeploymentDescriptor dd, EjbClassLoader classLoader, EjbConfiguration ejbConfiguration, Application application) throws EjbContainerException {
    m_connection = connection;
    m_dd = dd;
    ExecutorManager executorManager = ServiceRepository.getExecutorManager();
    // The manager is created before the pool service that uses it as its ObjectManager. The pool
    // is handed back to the manager only after its limits are set.
    ServerSessionPoolManager serverSessionPoolManager = new ServerSessionPoolManager(executorManager, dd, classLoader, ejbConfiguration, application);

    m_pool = new ServerSessionObjectPoolService(serverSessionPoolManager);

    // Set the properties for the pool
    m_pool.setServerSessionIdleTimeout(ejbConfiguration.getLongProperty("serverSessionIdleTimeout"));
    // The limits come from the "serverSessionIdleTimeout" and "maxServerSessions" configuration
    // properties and apply to every ServerSession of this bean.
    m_pool.setServerSessionMaxLimit(ejbConfiguration.getIntProperty("maxServerSessions"));
    serverSessionPoolManager.setObjectPool(m_pool);
  }

  /**
   * Called to retrieve a ServerSession instance. It will for every ServerSession retrieved create a new Session (TopicSession or
   * QueueSession depending on messageType).
   *
   * @return the ServerSession
   */
  public javax.jms.ServerSession getServerSession() throws JMSException {
    // A fresh JMS session is created on every call, before a ServerSession is taken from the pool.
    Session session = null;

    // First, get a new session for the ServerSession
    if (m_dd.isTopic()) {
      // Cast the connection back to the proper type
      session = ((TopicConnection) m_connection).createTopicSession(m_dd.getTransactedSession(), m_dd.getAckSemantics());
    } else {
      // Cast the connection back to the proper type
      session = ((QueueConnection) m_connection).createQueueSession(m_dd.getTransactedSession(), m_dd.getAckSemantics());
    }

    // Acquire a ServerSession from the pool and give it the new session.
    try {
      // ObjectPoolException is converted to JMSException because that is the only checked
      // exception javax.jms.ServerSessionPool.getServerSession may throw.
      ServerSession serverSession = (ServerSession) m_pool.acquire();
      serverSession.setSession(session);
      return serverSession;
    } catch (ObjectPoolException ope) {
      m_logger.warn("unableToGetServerSession", ope.toString());
      // No ServerSession holds the new session, so nothing else would close it.
      session.close();
      throw new JMSException(ResourceManager.formatString(CLASS, "unableToGetServerSession", "Unable to acquire a ServerSession from the pool: {0}", ope.toString()));
    }
  }
}
