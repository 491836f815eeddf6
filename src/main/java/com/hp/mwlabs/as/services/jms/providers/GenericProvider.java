package com.hp.mwlabs.as.services.jms.providers;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.ProviderCreationException;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Resolves topics, queues and non-XA connection factories by JNDI lookup against one initial
 * context built in init.
 */
public class GenericProvider implements JMSProvider {

    /**
     * The initial context to use for this JMS provider.
     */
    private Context m_context;

    /**
     * The TopicConnectionFactory lookup name.
     */
    private String m_providerTcfLookupName = null;

    /**
     * The QueueConnectionFactory lookup name.
     */
    private String m_providerQcfLookupName = null;

    /**
     * Logging facility.
     */
    private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    /**
     * This class name.
     */
    private static final String CLASS = GenericProvider.class.getName();

    /**
     * Construct a provider from the lookup URL and the initial context factory.
     * 
     * @param config 
     *            The provider configuration.
     * @exception ProviderCreationException 
     *            if problems with initialization.
     */
    public void init(JMSProviderConfig config) throws ProviderCreationException {
        // Both the context factory class and the provider URL are required; a null for either
        // aborts init before any context is created.
        String contextClassName = config.getProviderContext();
        String providerUrl = config.getProviderUrl();

        // Validation check
        if (contextClassName == null) {
            throw new ProviderCreationException(ResourceManager.getString(CLASS,"contextIsNull"));
        }

        // Validation check
        if (providerUrl == null) {
            throw new ProviderCreationException(ResourceManager.getString(CLASS, "urlIsNull"));
        }

        // Only the factory class and provider URL are put into the environment; no other JNDI
        // properties are set here.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, contextClassName);
        env.put(Context.PROVIDER_URL, providerUrl);

        try {
            // The context is built once here and reused by every lookup; calling a lookup method
            // before init leaves m_context null.
            m_context = new InitialContext(env);

        } catch(NamingException ne) {
            throw new ProviderCreationException(ResourceManager.formatString(CLASS, "unableToCreate", ne.toString()));
        }

        // The factory lookup names are not checked for null; they are only used when a connection
        // factory is requested.
        m_providerTcfLookupName = config.getTcfLookup();
        m_providerQcfLookupName = config.getQcfLookup();
    }

    /**
     * Returns the topic registered under the given name. This method
     * looks in the provider initial context for the named topic.
     * 
     * @param registeredTopicName 
     *            The name given for the requested topic.
     * @exception JMSException 
     *            If the topic name cannot be used.
     * @return The actual topic reference to be used.
     */
    public Topic getTopic(String registeredTopicName) throws JMSException {
        try {
            // A name bound to something other than a Topic makes the cast throw
            // ClassCastException, which is not turned into a JMSException.
            return (javax.jms.Topic) m_context.lookup(registeredTopicName);
        } catch(NamingException e) {
            // Only the text of the NamingException is carried into the JMSException.
            throw new JMSException(ResourceManager.formatString(CLASS, "topic", e.toString()));
        }
    }

    /**
     * Returns the queue registered under the given name. This method
     * looks in the provider initial context for the named queue.
     * 
     * @param registeredQueueName 
     *            The name given for the requested queue.
     * @exception JMSException 
     *            If Queue name cannot be used.
     * @return The actual queue reference to be used.
     */
    public Queue getQueue(String registeredQueueName) throws JMSException {
        try {
            return (javax.jms.Queue) m_context.lookup(registeredQueueName);
        } catch(NamingException e) {
            throw new JMSException(ResourceManager.formatString(CLASS, "queue", e.toString()));
        }
    }

    /**
     * Returns a TopicConnectionFactory from the provider by looking it up
     * in the provider initial context.
     * 
     * @param notused 
     *            The provider connection configuration object, not used by this provider.
     * @return TopicConnectionFactory
     *            The connnection factory to create topic connections.
     * @exception JMSException 
     *            if problems.
     */
    public TopicConnectionFactory getTopicConnectionFactory(JMSConnectionConfig notused) throws JMSException {
        try {
        return (javax.jms.TopicConnectionFactory) m_context.lookup(m_providerTcfLookupName);
        } catch(NamingException e) {
            throw new JMSException(ResourceManager.formatString(CLASS, "topicFactory", e.toString()));
        }
    }

    /**
     * Returns a QueueConnectionFactory from the provider by looking it up
     * in the provider initial context.
     * 
     * @param notused
     *            The provider connection configuration object, not used by this provider.
     * @return QueueConnectionFactory
     *            The connection factory to create queue connections.
     * @exception JMSException 
     *            if problems.
     */
    public QueueConnectionFactory getQueueConnectionFactory(JMSConnectionConfig notused) throws JMSException {
        try {
        // Same pattern as the topic factory, using the QCF lookup name read in init; the
        // connection config is ignored.
        return (javax.jms.QueueConnectionFactory)m_context.lookup(m_providerQcfLookupName);
        } catch(NamingException e) {
            throw new JMSException(ResourceManager.formatString(CLASS, "queueFactory", e.toString()));
        }
    }

    /**
     * XA factories are never available from this provider, which matches isXACapable returning
     * false.
     */
    public XATopicConnectionFactory getXATopicConnectionFactory(JMSConnectionConfig notused) throws JMSException {
        throw new JMSException(ResourceManager.getString(CLASS, "topicXaNotSupported"));
    }

    public XAQueueConnectionFactory getXAQueueConnectionFactory(JMSConnectionConfig notused) throws JMSException {
        throw new JMSException(ResourceManager.getString(CLASS, "queueXaNotSupported"));
    }

    public boolean isXACapable( ) {
        return false;
    }

    public String getVendorId( ) {
        return "Generic JMS Provider";
    }
}
