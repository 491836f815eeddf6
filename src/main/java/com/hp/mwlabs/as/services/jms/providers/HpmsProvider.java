package com.hp.mwlabs.as.services.jms.providers;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.HpmsInitializationConfig;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * This class extends GenericProvider to provide additional functionality when used with HPMS Container Local Transport.
 * On the first invocation on the JMS provider, this provider pushes the HPMS Service Context before the call and pops
 * it afterwards. This will allow the JMS Provider to act in an HPMS Service Context. This class is an example
 * implementation of the <code>com.hp.mwlabs.as.services.jms.providers.HpmsLocalTransportInitialization</code> interface.
 * @see JMSProvider
 * @see GenericProvider 
 */
public class HpmsProvider extends GenericProvider implements HpmsLocalTransportInitialization {
	
    // The HPMS ServiceContext key name
    public static final String JMS_SERVICE_CONTEXT ="service_context";

    // The thread that pushed the context layer and has not yet popped it
    private Thread m_contextThread = null;

    // Is this the first time a provider has been accessed
    private boolean m_isFirstRequest = true;

    // The reference to the HPMS Container JMS Service Context
    private ServiceContext m_jmsServiceContext = null;

    /**
     * Pass in an initialization configuration to this HPMS Container compatible provider.
     * @param config <code>HpmsInitializationConfig</code> with configation information.
     * @see com.hp.mwlabs.as.services.jms.providers.HpmsLocalTransportInitialization
     * @see com.hp.mwlabs.as.services.jms.config.HpmsInitializationConfig
     */
    public void configure(HpmsInitializationConfig config) {
        // Kept as given; if configure is never called, null is stored as the context property on
        // the first push.
        m_jmsServiceContext = config.getServiceContext();
    }

    public javax.jms.Topic getTopic(String registeredTopicName) throws JMSException {
        // The push must come before the lookup so the provider code sees the service context on
        // this thread.
        pushJmsContext();
        try {
            return super.getTopic(registeredTopicName);
        } finally {
            popJmsContext();
        }
    }

    public javax.jms.Queue getQueue(String registeredQueueName) throws JMSException {
        pushJmsContext();
        try {
            return super.getQueue(registeredQueueName);
        } finally {
            popJmsContext();
        }
    }

    public TopicConnectionFactory getTopicConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        pushJmsContext();
        try {
            return super.getTopicConnectionFactory(connConfig);
        } finally {
            popJmsContext();
        }
    }

    public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        pushJmsContext();
        try {
            return super.getQueueConnectionFactory(connConfig);
        } finally {
            popJmsContext();
        }
    }

    public XATopicConnectionFactory getXATopicConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        // The inherited XA methods always throw JMSException, so these never return a factory.
        pushJmsContext();
        try {
            return super.getXATopicConnectionFactory(connConfig);
        } finally {
            popJmsContext();
        }
    }
    public XAQueueConnectionFactory getXAQueueConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        pushJmsContext();
        try {
            return super.getXAQueueConnectionFactory(connConfig);
        } finally {
            popJmsContext();
        }
    }

    /**
     * Eliminates the JMS ServiceContext layer for the JMS ServiceContext
     */
    private synchronized void popJmsContext() {
        // Pops only on the thread whose push has not yet been popped, so other threads, and every
        // call after the first, do nothing.
        if (m_contextThread == Thread.currentThread()){
        ThreadContextManager.popContextLayer(JMS_SERVICE_CONTEXT);
        m_contextThread = null;
        }
    }

    /**
     * Pushes a context layer for the JMS ServiceContext key.
     */
    private synchronized void pushJmsContext() {
        // Only the first request on this instance ever pushes the layer, on whichever thread makes
        // it; later calls on any thread run without it. The flag and the pushing thread change
        // under this instance's lock.
        if (m_isFirstRequest) {
            ThreadContextManager.pushContextLayer(JMS_SERVICE_CONTEXT);
            ThreadContextManager.setContextProperty(JMS_SERVICE_CONTEXT, m_jmsServiceContext);
            m_isFirstRequest = false;
            m_contextThread = Thread.currentThread();
        }
    }
}
