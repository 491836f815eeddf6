package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.ejb.ConfigurationRepositoryManager;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentInfo;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EjbJarDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.HpmwDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession.ServerSessionPool;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbClassLoaderFactory;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class MDBManager implements IMdbConstants
{
    private HashMap          m_connectionBeans  = new HashMap();

    private HashMap          m_applicationBeans = new HashMap();
    
    /**
     * These fields are static, so every new MDBManager replaces the JmsManager and bean pool that
     * getJmsServiceAdapter and getBeanPool return to all callers.
     */
    private static JmsManager s_jmsService       = null;

    private static MessageDrivenBeanPool s_beanPool = null;

    /**
     * Holds the fully qualified class name passed to ResourceManager for message lookup.
     */
    public static final String CLASS = MDBManager.class.getName();

    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    private EjbConfigurationRepository m_ejbConfigurationRepository = null;

    /**
     * Class constructor. Creates the default pool manager instance.
     */
    public MDBManager(EjbConfigurationRepository configurationRepository)
    {
        m_ejbConfigurationRepository = configurationRepository;
        s_jmsService = ServiceRepository.getJMSManager();

        try
        {
            // create the bean pool used by the application 
            initializeBeanPool();
        } catch (EjbContainerException e)
        {
            // Construction still succeeds. processMessageBeansInApplication then skips deployment
            // if s_beanPool was never assigned.
            m_logger.critical("unableToCreateBeanPool", e.toString());
        }
    }

    /**
     * Creates a new bean pool manager.
     */    
    private void initializeBeanPool() throws EjbContainerException
    {
        s_beanPool = new MessageDrivenBeanPool(new MessageDrivenBeanPoolManager());

        long idleTimeout = m_ejbConfigurationRepository.getMessageConfiguration().getLongProperty("poolIdleTimeout");
        int maxBeansCached = m_ejbConfigurationRepository.getMessageConfiguration().getIntProperty("poolCacheLimit");
        
        s_beanPool.setBeanIdleTimeout(idleTimeout);
        s_beanPool.setMaxBeansCachedLimit(maxBeansCached);
    }
                
    /**
     * Processes all JARs belonging to the specified applicatio, in order to
     * initilialize all Message Beans.
     * @param allJarsInApp List of all JARs in the applicatio.
     * @exception Throws an EjbContainerException if one or more Message Beans
     * couldn't be deployed.
     */
    public void processMessageBeansInApplication(List allJarsInApp) throws EjbContainerException
    {
        // If the pool was never created, deployment is logged and skipped without throwing.
        if (s_beanPool == null)
        {
            m_logger.error("beanPoolNull");
            return;
        }

        // All JARs are taken to belong to one application, named from the first entry. An empty
        // list throws IndexOutOfBoundsException.
        String appName = ((DeploymentInfo) allJarsInApp.get(0)).getApplication().getApplicationName();

        // Redeploying a non-default application first removes all of its current beans. Beans of
        // the default application are instead replaced one at a time in processMdb.
        undeployBeansInNonDefaultApp(appName);

        Iterator jars = allJarsInApp.iterator();

        while (jars.hasNext())
        {
            DeploymentInfo deploymentInfo = (DeploymentInfo) jars.next();

            EjbJarDeploymentDescriptor ejdd = deploymentInfo.getStandardDescriptor();

            HpmwDeploymentDescriptor hpmwDD = deploymentInfo.getProprietaryDescriptor();

            Enumeration enumeration = ejdd.getMessageDrivenBeans().elements();

            while (enumeration.hasMoreElements())
            {
                MessageDrivenEjbDeploymentDescriptor dd = (MessageDrivenEjbDeploymentDescriptor) enumeration.nextElement();

                // A bean without a descriptor, or a JAR without a proprietary descriptor, is
                // logged and skipped rather than failing the deployment.
                if ((dd != null) && (hpmwDD != null))
                {
                    String ejbName = dd.getEjbName();
                    if (ejbName == null || ejbName.equals(""))
                    {
                        m_logger.error("beanNameNull");
                        continue;
                    }

                    try
                    {
                        EjbClassLoader classLoader = getClassLoaderForBean(deploymentInfo, dd.getTypeName());

                        processMdb(dd, classLoader, hpmwDD.getBeanDescriptor(dd.getEjbName()), deploymentInfo.getApplication());
                    } catch (EjbContainerException e)
                    {
                        // Any failure undeploys every bean of the application, including those
                        // deployed before this call, then rethrows the original error. An error
                        // while undeploying is only logged, so it cannot replace the original.
                        try
                        {
                            undeployMessageBeansInApplication(appName);
                        } catch (Exception undeployEx)
                        {
                            undeployEx.printStackTrace();
                            m_logger.warn("unableToUndeploy", appName, undeployEx.toString());
                        }
                        throw e;
                    }
                } else
                {
                    m_logger.error("ddIsNull");
                }
            }
        }
    }

    /**
     * Processes a single Message Bean. This method deploys the bean, registering
     * a JMS listener for it.
     * @param dd JMS Deployment Descriptor.
     * @param classLoader ClassLoader to be used for this Message Bean.
     * @param configuration Configuration for the specified bean.
     * @param application Application to which the bean belongs.
     * @exception EjbContainerException if the Message Bean could't be deployed.
     */
    private void processMdb(MessageDrivenEjbDeploymentDescriptor dd,
                                            EjbClassLoader classLoader,                                           
                                            ProprietaryEJBDescriptor configuration,
                                            Application application) throws EjbContainerException
    {        
        if (configuration == null)
        {            
            m_logger.error("unableToDeploy", dd.getEjbName(), "Undefined");
            m_logger.error("nullConfiguration");
            throw new EjbContainerException(ResourceManager.getString(CLASS, "nullConfiguration"));             
        }
                        
        MessageEjbBean bean = new MessageEjbBean(dd, classLoader, configuration, application);
        
        // A default-application bean equal, by equals, to one already deployed is stopped and
        // evicted before the new one is deployed.
        if (application.getApplicationName().equals("HPAS_DEFAULT"))
        {
            undeployBeanInDefaultApp(bean);
        }                
         
        boolean success = true;
        
        if (dd.isTopic())
        {            
            success = processTopicMdb(bean);
        }
        else 
        {           
            success = processQueueMdb(bean);
        }
        
        // Only successfully deployed beans are mapped, so only they are started, stopped and
        // redeployed by this class.
        if (success)
        {
            mapBeanToConnection(bean);
            mapBeanToApplication(bean);
        }
        else
        {
            m_logger.error("unableToDeploy", 
                    dd.getEjbName(), 
                    configuration.getProperty("destinationId"));

            // Throwing here makes processMessageBeansInApplication undeploy the whole application.
            throw new EjbContainerException(ResourceManager.getString(CLASS, "deployFailed"));
        }        
    }
   
    /**
     * Starts the cycle of deployment for a Topic Message Bean.
     */
    private boolean processTopicMdb(MessageEjbBean bean)
    {
        TopicConnection conn = null;

        ConnectionConsumer connectionConsumer = null;
        
        MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
        EjbConfiguration config = bean.getConfiguration();
        
        String connectionFactoryId = (String) config.getProperty("connectionFactoryId");
        
        boolean useConnectionConsumer = config.getBooleanProperty("useConnectionConsumer");
                
        try 
        {
            // The connection is left stopped here. Delivery starts only when startAll or the
            // failover listener starts it.
            conn = getTopicConnection(connectionFactoryId);
            bean.setConnection(conn);
        } 
        catch (Exception e) 
        {
            m_logger.error("unableToCreateTopicConnection", 
                                   dd.getEjbName(), 
                                    e.toString());
            return false;
        }
        
        // A connection consumer is only a preference. When it cannot be created,
        // processConnectionConsumer returns null and the bean falls back to its own session and
        // listener on the same connection.
        if (useConnectionConsumer)
        {
            connectionConsumer = processConnectionConsumer(conn, dd, bean.getClassLoader(), config, bean.getApplication());
        }

        if (connectionConsumer == null)
        {
           if (!processNonConnectionConsumer(conn, bean)) return closeFailed(conn);
        }
        
        return true;
    }

    /**
     * Starts the cycle of deployment for a Queue Message Bean.
     */
    private boolean processQueueMdb(MessageEjbBean bean)
    {
        QueueConnection conn = null;

        ConnectionConsumer connectionConsumer = null;
        
        MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
        EjbConfiguration config = bean.getConfiguration();
        
        String connectionFactoryId = (String) config.getProperty("connectionFactoryId");
       
        boolean useConnectionConsumer = config.getBooleanProperty("useConnectionConsumer");               
        
        try
        {
            conn = getQueueConnection(connectionFactoryId);
            bean.setConnection(conn);
        } catch (Exception e)
        {
            m_logger.error("unableToCreateQueueConnection",
                dd.getEjbName(),
                e.toString());
            return false;
        }

        if (useConnectionConsumer)
        {
            connectionConsumer = processConnectionConsumer(conn, dd, bean.getClassLoader(), config, bean.getApplication());
        }

        if (connectionConsumer == null)
        {
            if (!processNonConnectionConsumer(conn, bean)) return closeFailed(conn);
        }
        
        return true;
    }

    /**
     * Finalizes the deployment of a connection consumer for a Topic Message Bean.
     */
    private ConnectionConsumer processConnectionConsumer(TopicConnection conn, MessageDrivenEjbDeploymentDescriptor dd, EjbClassLoader classLoader, EjbConfiguration config, Application application)
    {
        ConnectionConsumer connConsumer = null;

        int maxMessages = config.getIntProperty("maxMessages");
        try
        {
            Topic topic = s_jmsService.getTopic((String) config.getProperty("destinationId"));

            ServerSessionPool serverSessionPool = new ServerSessionPool(conn, dd, classLoader, config, application);

            if (dd.isDurable())
            {
                m_logger.debug("durableMessage");
                // The EJB name doubles as the durable subscription name, so renaming the bean
                // subscribes under a new name instead of resuming the old subscription.
                connConsumer = conn.createDurableConnectionConsumer(topic,
                                                                    dd.getEjbName(),
                                                                    dd.getSelector(),
                                                                    serverSessionPool,
                                                                    maxMessages);
            } else
            {
                // maxMessages caps how many messages the connection consumer may load into one
                // server session at a time.
                connConsumer = conn.createConnectionConsumer(topic, dd.getSelector(), serverSessionPool, maxMessages);
            }

            if (connConsumer != null)
            {
                m_logger.debug("deployedTopicConnConsumer", dd.getEjbName(), topic);
            } else
            {
                m_logger.debug("topicConnectionConsumerFailed", dd.getEjbName(), topic);
            }
        } catch (Exception e)
        {
            m_logger.warn("topicConnectionConsumerError", dd.getEjbName(), e.toString());
        }

        return connConsumer;
    }
    
    /**
     * Finalizes the deployment of a connection consumer for a queue Message Bean.
     * */
    private ConnectionConsumer processConnectionConsumer(QueueConnection conn, 
                                                         MessageDrivenEjbDeploymentDescriptor dd,
                                                         EjbClassLoader classLoader,                                                        
                                                         EjbConfiguration config,
                                                         Application application)
    {
        ConnectionConsumer connConsumer = null;
        
        int maxMessages = config.getIntProperty("maxMessages");       
        
        try
        {
            Queue queue = s_jmsService.getQueue((String) config.getProperty("destinationId"));
            
            ServerSessionPool serverSessionPool = new ServerSessionPool(conn, dd, classLoader, config, application);
            
            connConsumer = conn.createConnectionConsumer(queue, dd.getSelector(), serverSessionPool, maxMessages);
            
            if (connConsumer != null)
            {
                m_logger.debug("deployedQueueConnConsumer", dd.getEjbName(), queue);
            } else
            {
                m_logger.debug("queueConnectionConsumerFailed", dd.getEjbName(), queue);
            }
        } catch (Exception e)
        {
            m_logger.warn("queueConnectionConsumerError", e.toString());
        }
        
        return connConsumer;
    }

    /**
     * Closes the connection of a bean that could not be deployed: the bean is not mapped, so no
     * undeploy would close it.
     *
     * @return false
     */
    private boolean closeFailed(Connection conn)
    {
        try
        {
            conn.close();
        } catch (JMSException e)
        {
            m_logger.debug("unableToCloseConnection", e.toString());
        }
        return false;
    }

    /**
     * Finalizes the deployment of a non connection consumer for a Topic Message Bean.
     */
    private boolean processNonConnectionConsumer(TopicConnection conn, MessageEjbBean bean)
    {
        MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
        EjbConfiguration config = bean.getConfiguration();

        TopicSession session = null;

        try
        {
            session = conn.createTopicSession(dd.getTransactedSession(), dd.getAckSemantics());
            bean.setupTxAttribute(session);

            Topic topic = s_jmsService.getTopic((String) config.getProperty("destinationId"));

            TopicSubscriber subscriber = null;

            if (dd.isDurable())
            {
                m_logger.debug("durableMessage");

                if (dd.hasSelector())
                {
                    // noLocal is false, so messages published on this same connection are
                    // delivered too.
                    subscriber = session.createDurableSubscriber(topic, dd.getEjbName(), dd.getSelector(), false);
                } else
                {
                    subscriber = session.createDurableSubscriber(topic, dd.getEjbName());
                }
            } else
            {
                m_logger.debug("nonDurableMessage"); 

                if (dd.hasSelector())
                {
                    subscriber = session.createSubscriber(topic, dd.getSelector(), false);
                } else
                {
                    subscriber = session.createSubscriber(topic);
                }
            }

            subscriber.setMessageListener(bean);           
            
            m_logger.debug("deployedTopicBean", dd.getEjbName(), config.getProperty("destinationId"));         
            
            return true;
        }
        catch (Exception e)
        {
            m_logger.error("undeployableTopicBean", dd.getEjbName());

            return false;
        }
    }

    /**
     * Finalizes the deployment of a non connection consumer for a Queue Message Bean.
     */
    private boolean processNonConnectionConsumer(QueueConnection conn, MessageEjbBean bean)
    {
        MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
        EjbConfiguration config = bean.getConfiguration();

        QueueSession session = null;

        try
        {
            session = conn.createQueueSession(dd.getTransactedSession(), dd.getAckSemantics());
            bean.setupTxAttribute(session);

            Queue queue = s_jmsService.getQueue((String) config.getProperty("destinationId"));

            QueueReceiver receiver = null;
            
            if (dd.hasSelector())
            {
                receiver = session.createReceiver(queue, dd.getSelector());
            } else
            {
                receiver = session.createReceiver(queue);
            }
            
            receiver.setMessageListener(bean);

            m_logger.debug("deployedQueueBean", dd.getEjbName(), config.getProperty("destinationId"));
            
            return true;
        } 
        catch (Exception e)
        {
            m_logger.error("undeployableQueueBean", dd.getEjbName());
            return false;
        }
    }

    /**
     * Returns a topic connection instance (using the topic connection factory
     * specified).
     */
    private TopicConnection getTopicConnection(String connectionFactoryId) throws JMSException
    {
        TopicConnectionFactory tcf = s_jmsService.getTopicConnectionFactory(connectionFactoryId);
        return s_jmsService.createTopicConnection(tcf);
    }

    /**
     * Returns a queue connection instance (using the queue connection factory specified). 
     */
    private QueueConnection getQueueConnection(String connectionFactoryId) throws JMSException
    {
        QueueConnectionFactory qcf = s_jmsService.getQueueConnectionFactory(connectionFactoryId);

        return s_jmsService.createQueueConnection(qcf);
    }   
    
    /**
     * Undeploys all message beans in the application when this is different from
     * the default App.
     */
    private void undeployBeansInNonDefaultApp(String appName) throws EjbContainerException
    {
        if (!appName.equals("HPAS_DEFAULT")) undeployMessageBeansInApplication(appName);
    }
    
    /** 
     * Undeploys a Message Bean when it belongs to the default application. 
     */
    private void undeployBeanInDefaultApp(MessageEjbBean bean) throws EjbContainerException
    {
        synchronized (m_applicationBeans)
        {
            List beans = (List) m_applicationBeans.get("HPAS_DEFAULT");

            if (beans != null)
            {
                if (beans.contains(bean))
                {
                    undeployMessageBean((MessageEjbBean) beans.get(beans.indexOf(bean)));
                }
            }
        }
    }
    
    /**
     * Undeploys all message beans in the application specified.
     * @param appName The name of the application containing the message beans.
     * @exception EjbContainerException is thrown if one or more message beans
     * can't be undeployed.
     */
    public void undeployMessageBeansInApplication(String appName) throws EjbContainerException
    {
        try
        {
            // Pooled instances are evicted before the connections close, the reverse of the order
            // in undeployMessageBean.
            s_beanPool.evictBeansInApplication(appName);

            // Locks are taken as m_applicationBeans then m_connectionBeans, since stopMessageBean
            // takes the second while the first is held. Keep that order elsewhere to avoid
            // deadlock.
            synchronized (m_applicationBeans)
            {
                // The cast holds because mapBeanToApplication always stores a LinkedList.
                LinkedList beans = (LinkedList) m_applicationBeans.get(appName);

                if (beans != null)
                {
                    try
                    {
                        // The loop ends only because stopMessageBean removes the bean from this
                        // same list. A close failure stops the loop, and the finally block still
                        // drops the application's entry.
                        while (!beans.isEmpty())
                        {
                            stopMessageBean((MessageEjbBean) beans.getFirst());
                        }
                    } finally
                    {
                        m_applicationBeans.remove(appName);
                    }
                }
            }
        } catch (EjbContainerException e)
        {
            m_logger.error("cantUndeploy", appName, e.toString());
            throw e;
        }
    }    

    /**
     * Undeploys a message bean, removing the bean from the bean pool.
     * @param bean The bean to be undeployed.
     * @exception EjbContainerException is thrown when the bean can't
     * be undeployed.
     */
    private void undeployMessageBean(MessageEjbBean bean) throws EjbContainerException
    {
        stopMessageBean(bean);
        // Pooled instances of the bean's type are evicted only after its connection has been
        // closed and the bean unmapped.
        s_beanPool.evictBeanByType(bean);
    }

    /**
     * This method undeploys a Message Bean, but does not remove this bean from the
     * bean instances pool.
     * 
     * @param bean The bean to be undeployed.
     * @exception EjbContainerException is thrown when the bean can't
     * be stopped.
     */
    private void stopMessageBean(MessageEjbBean bean) throws EjbContainerException
    {
        try
        {
            synchronized (m_applicationBeans)
            {
                List beans = (List) m_applicationBeans.get(bean.getApplication().getApplicationName());

                if (beans != null)
                    beans.remove(bean);
            }

            synchronized (m_connectionBeans)
            {
                List beans = (List) m_connectionBeans.get(s_jmsService.getConnectionForProxy(bean.getConnection()));

                if (beans != null)
                    beans.remove(bean);
            }            

            // Both map entries are removed before the close, so a bean whose connection fails to
            // close is already untracked when the exception is raised.
            bean.getConnection().close();
        } catch (JMSException jmse)
        {
            throw new EjbContainerException(ResourceManager.formatString(CLASS, "unableToCloseConnection", jmse.toString()));
        }
    }
    
    /**
     * Retrieves the class loader for this message bean.
     */
    private EjbClassLoader getClassLoaderForBean(DeploymentInfo deploymentInfo, String ejbClass) throws EjbContainerException
    {   
        try
        {
            EjbClassLoaderFactory ejbClassLoaderFactory = ServiceRepository.getEjbClassLoaderFactory();
            boolean supportsHotRedeployment = ConfigurationRepositoryManager.getServiceDefault().supportsHotReDeployment();
        
            return ejbClassLoaderFactory.createEjbClassLoader(deploymentInfo.getApplication(),
                                                                                    deploymentInfo.getJarFile(),
                                                                                    ejbClass,
                                                                                    3,
                                                                                    supportsHotRedeployment);
        } catch (Throwable t)
        {
            m_logger.error("noClassLoader", ejbClass, deploymentInfo.getApplication().getApplicationName());
            // Any Throwable, including linkage errors, becomes an EjbContainerException, which
            // makes the caller undeploy the application.
            throw new EjbContainerException(t.toString());
        }
    }

    /**
     * Maps a message bean to its connection to facilitate management of the
     * bean's instances.
     */
    private void mapBeanToConnection(MessageEjbBean bean)
    {
        if (bean == null)
            return;

        Connection conn = bean.getConnection();

        if (conn != null)
        {
            // Beans are grouped by the key getConnectionForProxy returns, not by the connection
            // object itself. A null key leaves the bean out of startAll, stopAll and failover.
            Object connId = s_jmsService.getConnectionForProxy(conn);

            if (connId != null)
            {
                synchronized (m_connectionBeans)
                {
                    List connBeans = (List) m_connectionBeans.get(connId);

                    if (connBeans == null)
                    {
                        connBeans = new ArrayList();
                        m_connectionBeans.put(connId, connBeans);
                        // The exception listener is installed once per connection key, when the
                        // first bean is mapped. That bean's failover and retry settings then apply
                        // to every bean sharing the connection.
                        setExceptionListener(bean);
                    }

                    connBeans.add(bean);
                }
            }
        }
    }

    /**
     * Maps a message bean to the application it belongs to, in order to
     * facilitate the management of the beans by application.
     */
    private void mapBeanToApplication(MessageEjbBean bean)
    {
        if (bean != null)
        {
            String appName = bean.getApplication().getApplicationName();

            synchronized (m_applicationBeans)
            {
                List appBeans = (List) m_applicationBeans.get(appName);

                if (appBeans == null)
                {
                    // This must stay a LinkedList, because undeployMessageBeansInApplication casts
                    // to it and uses getFirst.
                    appBeans = new LinkedList();
                    m_applicationBeans.put(appName, appBeans);
                }

                appBeans.add(bean);
            }
        }
    }

    /**
     * Starts all JMS connections that map to Message Beans.
     */
    public void startAll()
    {
        synchronized (m_connectionBeans)
        {
            if (m_connectionBeans == null)
                return;

            Iterator iter = m_connectionBeans.values().iterator();
            if (iter == null)
                return;

            while (iter.hasNext())
            {
                List connBeans = (List) iter.next();

                if ((connBeans != null) && (connBeans.size() >= 1))
                {
                    // Starting the first bean's connection starts the connection for that key. A
                    // failure is logged and the remaining connections are still started.
                    Connection conn = ((MessageEjbBean) connBeans.get(0)).getConnection();
                    if (conn != null)
                    {
                        try
                        {                            
                            conn.start();
                        } catch (JMSException jmse)
                        {
                            m_logger.error("startFailed", jmse.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops all JMS connections that map to Message Beans.
     */
    public void stopAll()
    {
        synchronized (m_connectionBeans)
        {
            if (m_connectionBeans == null)
                return;

            Iterator iter = m_connectionBeans.values().iterator();
            if (iter == null)
                return;

            while (iter.hasNext())
            {
                List connBeans = (List) iter.next();

                if (connBeans != null && connBeans.size() >= 1)
                {
                    // Stopping the first bean's connection stops the connection for that key. A
                    // failure is logged and the rest are still stopped.
                    Connection conn = ((MessageEjbBean) connBeans.get(0)).getConnection();
                    if (conn != null)
                    {
                        try
                        {
                            conn.stop();
                        } catch (JMSException jmse)
                        {
                            m_logger.warn("stopFailed", jmse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the list of JMS connections which maps to Message Beans.
     */
    public HashMap getConnections()
    {
        // Returns the live map, not a copy. Callers should hold its lock while iterating, as this
        // class does.
        return m_connectionBeans;
    }
    
    /**
     * Sets an exception listener for the connection used by the specified bean.
     */
    private boolean setExceptionListener(MessageEjbBean bean)
    {
        Connection conn = bean.getConnection();
        
        EjbConfiguration config = bean.getConfiguration();
        
        boolean connectionFailoverEnabled = config.getBooleanProperty("connectionFailoverEnabled");
                                                                                   
        try {
            
            // Failover runs only when connectionFailoverEnabled is set. Otherwise no listener is
            // installed and nothing redeploys the beans after a break.
            if (connectionFailoverEnabled)
            {
                conn.setExceptionListener(new MdbExceptionListener(conn, config));
            }
            else
               m_logger.debug("failoverDisabled", bean.getDeploymentDescriptor().getEjbName());   
                        
            return true;            
        } 
        catch (JMSException jmse) 
        {
            m_logger.warn("unableToSetExceptionListener",
                                bean.getDeploymentDescriptor().getEjbName(),
                                jmse);
            return false;
        }
    }

    /**
     * Gets the JMS service adapter instance. 
     */
    public static JmsManager getJmsServiceAdapter()
    {
        return s_jmsService;
    }
    
    /**
     * Returns the Message Bean Pool.
     */
    public static MessageDrivenBeanPool getBeanPool()
    {
        return s_beanPool;
    }
           
    /**
     * This class implements the code to process exception thrown by the 
     * messaging system. Every time the connection break down an exception is 
     * thrown by the messaging system, the application activates this listener to
     * try to re-establish the connection and reload all fo the Message Beans that 
     * use the specified connection.
     */
    class MdbExceptionListener implements ExceptionListener
    {        
        /** The broken connection */
        private Connection m_conn = null;
        
        private Logger m_listenerLogger = LogChannelFactory.getChannel("ejbContainer").getLogger();
        
        /** Sets default values for retry parameters */
        private long m_initialDelay = 60000L;
        /**
         * These defaults are always overwritten by getConfigurationInfo in the constructor.
         */
        private long m_secondaryDelay = 300000L;
        private int m_initialAttempts = 5;
        private int m_maxRetryAttempts = -1;
        private boolean m_failingOver = false;

        /**
         * Exception listener class constructor.
         * @param conn The connection for which Message Beans will be redeployed.
         */
        public MdbExceptionListener(Connection conn, EjbConfiguration config)
        {                                   
            getConfigurationInfo(config);                                         
            m_conn = conn;            
        }

        /**
         * Method used by the messaging system to throw exceptions when the
         * connection breaks down.
         * @param jmse The JMS Exception thrown by the messaging system.
         */
        public void onException(JMSException jmse)
        {            
            MessageEjbBean bean = null;

            List connBeans = null;

            int counter = 0;

            boolean success = false;

            m_listenerLogger.error("onException", jmse.toString());
            
            if (m_conn == null)
            {
                m_listenerLogger.error("nullConnection");
                return;
            }

            // Both the vendor and the dead-connection monitor may report the break: the beans
            // are redeployed once.
            synchronized (this)
            {
                if (m_failingOver)
                    return;
                m_failingOver = true;
            }
            
            try 
            {
                // The broken connection is discarded before any redeploy. Failures here are logged
                // and do not stop the retries.
                s_jmsService.destroyConnection(m_conn);
            } catch (Throwable t) {
                m_listenerLogger.warn("errorDestroyingConnection");
            }                       
            
            // Locks the Connection maps in order to avoid concurrency problems
            synchronized (m_connectionBeans)
            {
                // The counter is incremented in the test, so the first round runs with counter 1,
                // and a maxAttempts of -1 retries until every bean redeploys. The waits between
                // rounds release the lock, so that start, stop and undeploy go on meanwhile.
                while (!success && (counter++ < m_maxRetryAttempts || m_maxRetryAttempts == -1)
                   && !Thread.currentThread().isInterrupted())
                {                   
                    // Retrieves the list of Message Beans still mapped to this
                    // Connection.
                    connBeans = (List) m_connectionBeans.get(s_jmsService.getConnectionForProxy(m_conn));
                    
                    // If there are no beans in the list, then return.
                    if (connBeans == null || connBeans.size() < 1)
                    {
                        m_listenerLogger.warn("noBeansToRedeploy");
                        // Returns without retrying when no beans are mapped to the broken
                        // connection, for example after they were undeployed.
                        return;
                    }

                    // Each bean redeployed goes over to its new connection at once, so that the
                    // list keeps only the beans still to redeploy: a later round does not deploy
                    // a bean again, and an undeploy finds each bean under its connection.
                    success = true;
                    Object[] beans = connBeans.toArray();
                    for (int pos = 0; pos < beans.length; pos++)
                    {                                               
                        bean = (MessageEjbBean) beans[pos];
                       
                        if (bean == null)
                        {                            
                            m_listenerLogger.error("beanIsNull"); 
                            continue;
                        }
                        MessageDrivenEjbDeploymentDescriptor dd = bean.getDeploymentDescriptor();
                            
                        if (dd == null)
                        {                                
                            m_listenerLogger.error("ddIsNull");
                            continue;
                        }

                        if (redeploy(bean, dd))
                        {
                            List redeployed = new ArrayList();
                            redeployed.add(bean);
                            finalizeDeployment(bean.getConnection(), redeployed, true);
                        }
                        else
                        {
                            success = false;
                            break;
                        }
                    }
                    
                    if (!success)
                    {
                        sleep(counter);
                    }
                }
            }
            
            if (!success)
                finalizeDeployment(null, null, false);
        }       

        /**
         * Tries to redeploy the bean based on the type of the message.
         * @param bean Message Bean to be redeployed.
         * @param dd Message Bean Deployment descriptor.
         */
        private boolean redeploy(MessageEjbBean bean, MessageDrivenEjbDeploymentDescriptor dd)
        {
            boolean success = false;                                        
            
            m_listenerLogger.debug("attemptingToDeploy", dd.getEjbName());

            try
            {
                if (dd.isTopic())
                {
                    success = processTopicMdb(bean);
                } else
                {
                    success = processQueueMdb(bean);
                }

                // Each redeployed bean gets a listener on its new connection, so a later break
                // triggers failover again.
                if (success)
                    setExceptionListener(bean);
            } catch (Throwable t)
            {
                m_listenerLogger.warn("exceptionRedeploying", t.toString());                                                                
                success = false;
            }
            if (!success && bean.getConnection() != m_conn)
            {
                // The connection of a failed attempt is closed; the bean stays on the broken one
                // until an attempt succeeds.
                try
                {
                    bean.getConnection().close();
                } catch (Throwable t)
                {
                    m_listenerLogger.debug("errorDestroyingConnection");
                }
                bean.setConnection(m_conn);
            }
            
            return success;
        }

        /**
         * Starts the JMS connection and updates the Connection map to reference
         * the Message Beans to the new Connection.
         * @param conn The new Connection created to deploy the Message Beans.
         * @param connBeans List of Message Beans associated with this Connection.
         * @param success Value indicating whether or not the Connection was
         * successfully created.
         */
        private void finalizeDeployment(Connection conn, List connBeans, boolean success)
        {            
            if (success)
            {                
                updateMapWithNewConnection(conn, connBeans);
                                startJmsConnection(conn);                
            } else
            {
                m_listenerLogger.warn("givingUp");
            }
        }
        
        /**
         * Sleeps the Thread if to wait before retrying to create the Connection.
         * This method uses two different sleep times, depending on the number 
         * specified by the first initial_attempts parameter. 
         * @param attemptCounter The number of connection attempts that have been made.
         */
        private void sleep(int attemptCounter)
        {            
            try 
            {
                // With initialAttempts 5 and maxAttempts -1, rounds 1 to 4 are followed by
                // initialDelay and rounds 5 onward by secondaryDelay. An initialAttempts of -1
                // keeps every wait at initialDelay. Once the counter reaches maxAttempts in the
                // secondary phase, no sleep follows, since the loop is about to end.
                if (attemptCounter >= m_initialAttempts && m_initialAttempts != -1)
                {
                    if (attemptCounter < m_maxRetryAttempts || m_maxRetryAttempts == -1)
                    {
                        // onException calls this method while holding the m_connectionBeans
                        // monitor; the wait gives it up until the delay is over.
                        m_connectionBeans.wait(Math.max(1, m_secondaryDelay));
                    }
                } else 
                {
                    m_connectionBeans.wait(Math.max(1, m_initialDelay));
                }                        
            } catch (InterruptedException e) 
                       {
               m_listenerLogger.debug("sleepInterrupted", e.toString());
               // an interrupted thread is asked to stop: the retries end
               Thread.currentThread().interrupt();
            }                
        }
        
        /**
         * Starts a JMS Connection in case of success.
         * @param conn The Connection which will be started.
         * @return A value indicating if the JMS Connection was successfully started.
         */
        private boolean startJmsConnection(Connection conn)
        {
            try 
            {
                // Redeployed connections stay stopped until this point, after the map has been
                // updated.
                conn.start();
                return true;
            } catch (JMSException e)
            {
                m_listenerLogger.warn("unableToStart");
                return false;
            }
        }
        
        /**
         * Updates the Connection and Message Beans maps.
         * @param conn The new Connection created after the previous one broke.
         * @param connBeans The List of Message Beans associated with this
         * Connection.
         */
        private void updateMapWithNewConnection(Connection conn,
                                                List connBeans)
        {
            synchronized (m_connectionBeans)
            {
                // The beans move from the broken connection's list to the new one's. The lock is
                // re-entrant, so calling this while already holding m_connectionBeans is allowed.
                Object oldKey = s_jmsService.getConnectionForProxy(m_conn);
                List oldBeans = (List) m_connectionBeans.get(oldKey);
                if (oldBeans != null)
                {
                    oldBeans.removeAll(connBeans);
                    if (oldBeans.isEmpty())
                        m_connectionBeans.remove(oldKey);
                }
                Object newKey = s_jmsService.getConnectionForProxy(conn);
                List newBeans = (List) m_connectionBeans.get(newKey);
                if (newBeans == null)
                    m_connectionBeans.put(newKey, newBeans = new ArrayList());
                newBeans.addAll(connBeans);
            }
        }
        
        /**
         * Gets the configuration information for the exception listener which
         * is used to set values for retry delays and number of retries.
         * @param config The Ejb configuration object for this Message Bean.
         */
        private void getConfigurationInfo(EjbConfiguration config)
        {


            // All four values come from the bean's configuration, and the delays are milliseconds
            // waited between rounds. A maxAttempts of -1 means unlimited retries, and an
            // initialAttempts of -1 means every wait uses initialDelay.
            m_initialDelay = config.getLongProperty("initialDelay");

            m_secondaryDelay = config.getLongProperty("secondaryDelay");

            m_initialAttempts = config.getIntProperty("initialAttempts");

            m_maxRetryAttempts = config.getIntProperty("maxAttempts");
        }
    }                                                                                              
}
