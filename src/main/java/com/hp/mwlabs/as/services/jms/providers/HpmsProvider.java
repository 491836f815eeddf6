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

    // Stores the state of the context on the for the JMS requests
    private boolean m_isContextSet = false;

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
        javax.jms.Topic t= super.getTopic(registeredTopicName);
        popJmsContext();
        return t;
    }

    public javax.jms.Queue getQueue(String registeredQueueName) throws JMSException {
        pushJmsContext();
        javax.jms.Queue q = super.getQueue(registeredQueueName);
        popJmsContext();
        return q;
    }

    public TopicConnectionFactory getTopicConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        pushJmsContext();
        TopicConnectionFactory t=super.getTopicConnectionFactory(connConfig);
        popJmsContext();
        return t;
    }

    public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        pushJmsContext();
        QueueConnectionFactory q = super.getQueueConnectionFactory(connConfig);
        popJmsContext();
        return q;
    }

    public XATopicConnectionFactory getXATopicConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        // The inherited XA methods always throw JMSException, so these never return a factory.
        pushJmsContext();
        XATopicConnectionFactory t=super.getXATopicConnectionFactory(connConfig);
        popJmsContext();
        return t;
    }
    public XAQueueConnectionFactory getXAQueueConnectionFactory(JMSConnectionConfig connConfig) throws JMSException {
        pushJmsContext();
        XAQueueConnectionFactory q=super.getXAQueueConnectionFactory(connConfig);
        popJmsContext();
        return q;
    }

    /**
     * Eliminates the JMS ServiceContext layer for the JMS ServiceContext
     */
    private synchronized void popJmsContext() {
        // Pops only after a push that has not yet been popped, so on every call after the first
        // this does nothing.
        if (m_isContextSet){
        ThreadContextManager.popContextLayer(JMS_SERVICE_CONTEXT);
        m_isContextSet = false;
        }
    }

    /**
     * Pushes a context layer for the JMS ServiceContext key.
     */
    private synchronized void pushJmsContext() {
        // Only the first request on this instance ever pushes the layer, on whichever thread makes
        // it; later calls on any thread run without it. Both flags change under this instance's
        // lock.
        if (m_isFirstRequest) {
            ThreadContextManager.pushContextLayer(JMS_SERVICE_CONTEXT);
            ThreadContextManager.setContextProperty(JMS_SERVICE_CONTEXT, m_jmsServiceContext);
            m_isFirstRequest = false;
            m_isContextSet = true;
        }
    }
}
