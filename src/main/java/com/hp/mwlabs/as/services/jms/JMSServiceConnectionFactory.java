package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;

import java.net.InetAddress;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * Base class for JMS ConnectionFactory wrappers.  This class stores common
 * attributes used by any wrapper, such as pools, and defines a common set of abstract
 * methods for dealing with XA, pooling, etc.
 * 
 */
public abstract class JMSServiceConnectionFactory implements ConnectionFactory
{

    /**
	 * Creates a connection factory.
	 * 
	 * @param pool
	 *            A JMSConnectionPool object - either a JMSServicePool or JMSXAPool
	 * @param context
	 *            A ServiceContext.
	 * @param authType
	 *            Either Container or Application.
	 */
    public JMSServiceConnectionFactory(JMSConnectionPool pool, ServiceContext context, JMSConnectionConfig connConfig, String authType) throws JMSException
    {
        // All four fields are assigned before createConnectionId() because it reads m_context and
        // m_connectionConfig. Calling it earlier would dereference null fields.
        m_connectionPool = pool;
        m_context = context;
        m_connectionConfig = connConfig;
        m_authType = authType;

        // create connection id here - it's used to register with an application
        // server and we only need to do it once
        createConnectionId();

        // get provider
        try
        {
            // A provider lookup failure becomes a JMSException carrying the cause's message, so
            // the constructor never finishes without a provider. setJMSProvider can still replace
            // it afterwards.
            m_provider = JMSProviderFactory.getProvider(connConfig.getProviderId());
        }
        catch (ProviderCreationException pce)
        {
            throw new JMSException(ResourceManager.formatString(CLASS, "noProvider", "Unable to create factory because " + "an exception occurred obtaining the Provider: {0}", pce.getMessage()));
        }
    }

    /**
     * Sets the JMSProvider that this Connection Factory should use.
     * 
     * @param provider
     *            A JMSProvider object.
     */
    public void setJMSProvider(JMSProvider provider)
    {
        m_provider = provider;
    }

    /**
     * Gets the provider that this Connection Factory is using.
     * 
     * @return JMSProvider A JMSProvider object.
     */
    public JMSProvider getJMSProvider()
    {
        return m_provider;
    }

    /**
     * Gets a connection from the pool.
     * 
     * @param user
     *            User name.
     * @param password
     *            Password.
     * @return javax.jms.Connection A JMS Connection object appropriate to the pool instantiated.
     */
    protected JMSServiceConnection getConnection(String user, String password) throws JMSException
    {
        JMSServiceConnection connection = null;

        // determine the pooling key
        // if an Application specified the User and Password, then this
        // shouldn't be null
        PoolKey poolingKey = new PoolKey(m_connectionConfig.getId(), m_factoryType, m_authType, user, password);

        // The pool key is built from config id, factory type, auth type, user and password, so
        // different credentials never share a pooled connection. m_factoryType is set by the
        // subclass after this constructor, so it must be set before the first call here.
        try
        {
            if (m_connectionConfig.isPooled())
            {
                // The exception listener is installed only when none is set, so a connection
                // reused from the pool keeps its first listener instead of getting another.
                connection = (JMSServiceConnection) m_connectionPool.acquire(null, null, poolingKey, -1L);
                // check to make sure the connection's exception listener is
                // set correctly

                if (connection.getExceptionListener() == null)
                    connection.setExceptionListener(new PooledConnectionExceptionListener(connection));
            }
            else
            {
                // Without pooling, every call opens a new connection with the same key.
                connection = getJMSConnection(poolingKey);

            }
        }
        catch (ObjectPoolException e)
        {
            throw new JMSException(ResourceManager.formatString(CLASS, "cantGetConn", "Unable to obtain a JMS Connection from the Object Pool: {0}", e.toString()));
        }

        return connection;
    }

    /**
     * Creates an identifier for this connection that is registered with an application server. This ensures that the
     * connection is given a unique client ID that supports durable subscribers.
     */
    private void createConnectionId()
    {
        // Starting from an empty host means a failed lookup still yields an id built from the
        // embeddor name and config id alone.
        String host = "";
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            m_logger.warn("unableToGetHostname", e.toString());
            m_logger.warn("creatingIdWithoutHostname");
        }

        // The parts are concatenated without separators. For example, host "app1", embeddor "k",
        // config "q1" gives "app1kq1". Factories on the same host, embeddor and config therefore
        // share a client id.
        m_clientId = new StringBuffer().append(host).append(m_context.getKernel().getEmbeddorName()).append(m_connectionConfig.getId()).toString();
    }

    /**
     * Sets our client id on the JMS connection.
     * 
     * @param conn
     *            A JMS Connection.
     */
    protected void setClientIdOnConnection(Connection conn)
    {
        if (conn != null)
        {
            try
            {
                // A failure here is only logged, not thrown. The connection is still returned
                // without this client id, which is why the durable topic warning follows.
                conn.setClientID(m_clientId);
            }
            catch (Exception e)
            {
                // there could be problems if there are multiple connections
                // in this vm
                m_logger.warn("cantSetClientId", e.toString());
                m_logger.warn("durableTopicWarning");
            }
        }
    }

    /**
     * Creates a JMS connection in Standard or XA mode, depending on the connection config.
     * 
     * @param poolKey
     *            The connection pool key.
     * @return com.hp.mwlabs.as.services.jms.JMSServiceConnection A JMS service connection.
     */
    protected abstract JMSServiceConnection getJMSConnection(PoolKey poolKey) throws JMSException;

    protected JMSConnectionPool m_connectionPool = null;

    protected ServiceContext m_context = null;

    protected JMSProvider m_provider = null;

    protected JMSConnectionConfig m_connectionConfig = null;

    protected String m_authType = null;

    /**
     * The queue factory sets this to QUEUE_FACTORY once the base constructor has returned. It is
     * null until then.
     */
    protected String m_factoryType = null;

    protected String m_clientId = null;

    private static final Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS = JMSServiceConnectionFactory.class.getName();

    public static final String TOPIC_FACTORY = "topic";

    public static final String QUEUE_FACTORY = "queue";

}
