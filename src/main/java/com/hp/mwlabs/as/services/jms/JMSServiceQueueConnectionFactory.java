package com.hp.mwlabs.as.services.jms;

import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class JMSServiceQueueConnectionFactory extends JMSServiceConnectionFactory implements QueueConnectionFactory
{

    /**
	 * Creates a JMSServiceQueueConnectionFactory.
	 * 
	 * @param pool
	 *            A JMSConnectionPool object.
	 * @param context
	 *            The ServiceContext.
	 * @param connConfig
	 *            The JMSConnectionConfig for this connection.
	 * @param authType
	 *            The authentication type: either Application or Container.
	 */
    public JMSServiceQueueConnectionFactory(JMSConnectionPool pool, ServiceContext context,
            JMSConnectionConfig connConfig, String authType) throws JMSException
    {
        super(pool, context, connConfig, authType);
        // Set after super() returns, so it is still null while the base constructor runs. It must
        // be set before any getConnection call because it is part of the pool key.
        super.m_factoryType = QUEUE_FACTORY;
    }

    /**
	 * Creates a QueueConnection.
	 * 
	 * @return javax.jms.QueueConnection A QueueConnection from the pool.
	 */
    public QueueConnection createQueueConnection() throws JMSException
    {
        JMSServiceQueueConnection connection = null;
        // Only the exact, case-sensitive string "Container" selects container auth; any other
        // value is treated as application auth. A null authType throws NullPointerException here.
        if (super.m_authType.equals("Container"))
        {
            connection = (JMSServiceQueueConnection) getConnection(super.m_connectionConfig.getUser(), super.m_connectionConfig.getPassword());
        }
        else
        // m_authType == APPLICATION
        {
            // Null credentials give a pool key without identity, so getStandardConnection and
            // getXaConnection open connections with the provider's default identity.
            connection = (JMSServiceQueueConnection) getConnection(null, null);
        }

        // Each call returns a new proxy registered with the connection, even when the pooled
        // connection itself is shared.
        return new JMSServiceQueueConnectionProxy(connection);
    }

    /**
	 * Creates a QueueConnection using the specified user identity.
	 * 
	 * @param user
	 *            User name.
	 * @param password
	 *            Password.
	 * @return javax.jms.QueueConnection A QueueConnection from the pool.
	 */
    public QueueConnection createQueueConnection(String user, String password) throws JMSException
    {
        JMSServiceQueueConnection connection = null;
        if (super.m_authType.equals("Container"))
        {
            // Under container auth the caller's user and password are ignored and the configured
            // ones are always used.
            connection = (JMSServiceQueueConnection) getConnection(super.m_connectionConfig.getUser(), super.m_connectionConfig.getPassword());
        }
        else
        // m_authType == APPLICATION
        {
            connection = (JMSServiceQueueConnection) getConnection(user, password);
        }

        return new JMSServiceQueueConnectionProxy(connection);
    }

    /**
	 * Creates a QueueConnection (type is based on the configuration: XA and Standard).
	 * 
	 * @param poolKey
	 *            PoolKey for the connection being requested.
	 * @return com.hp.mwlabs.as.services.jms.JMSServiceConnection A Standard or XA connection, depending on config.
	 */
    protected JMSServiceConnection getJMSConnection(PoolKey poolKey) throws JMSException
    {
        QueueConnectionFactory qcf = null;
        XAQueueConnection xConn = null;
        QueueConnection sConn = null;

        // In XA mode both an XA and a standard connection are opened from the same factory. It
        // must also implement XAQueueConnectionFactory for the cast in getXaConnection.
        if (super.m_connectionConfig.isUsingXA())
        {
            qcf = super.m_provider.getXAQueueConnectionFactory(super.m_connectionConfig);
            xConn = getXaConnection(poolKey, qcf);
        }
        else
        {
            qcf = super.m_provider.getQueueConnectionFactory(super.m_connectionConfig);
        }

        // create a standard connection; a failure closes the XA connection opened above
        try
        {
            sConn = getStandardConnection(poolKey, qcf);
        }
        catch (JMSException e)
        {
            if (xConn != null)
                xConn.close();
            throw e;
        }

        return new JMSServiceQueueConnection(sConn, xConn, super.m_connectionConfig, super.m_connectionPool, poolKey);
    }

    /**
	 * Gets a connection from the specified connection factory for use in Standard mode.
	 * 
	 * @param poolKey
	 *            The pool key for the connection being requested.
	 * @param qcf
	 *            The connection factory from which to get the connection.
	 * @return javax.jms.QueueConnection A Standard connection.
	 */
    private QueueConnection getStandardConnection(PoolKey poolKey, QueueConnectionFactory qcf) throws JMSException
    {
        String user = poolKey.getUser();
        String password = poolKey.getPassword();
        QueueConnection sConn = null;

        // Credentials are passed when either value is non-empty. For example, user "" with
        // password "x" still calls the two-argument form with an empty user. Both null or empty
        // selects the default identity.
        if ((user != null && !user.equals("")) || (password != null && !password.equals("")))
        {
            sConn = qcf.createQueueConnection(user, password);
        }
        else
        {
            sConn = qcf.createQueueConnection();
        }

        // set the client ID's correctly
        setClientIdOnConnection(sConn);
        // The client id is set only on the standard connection, never on the XA one.
        return sConn;
    }

    /**
	 * Gets an XA connection from the specified connection factory.
	 * 
	 * @param poolKey
	 *            The pool key for the connection being requested.
	 * @param qcf
	 *            The connection factory from which to get the connection.
	 * @return javax.jms.XAQueueConnection An XA connection.
	 */
    private XAQueueConnection getXaConnection(PoolKey poolKey, QueueConnectionFactory qcf) throws JMSException
    {
        String user = poolKey.getUser();
        String password = poolKey.getPassword();
        XAQueueConnection xConn = null;

        if ((user != null && !user.equals("")) || (password != null && !password.equals("")))
        {
            xConn = ((XAQueueConnectionFactory) qcf).createXAQueueConnection(user, password);
        }
        else
        {
            xConn = ((XAQueueConnectionFactory) qcf).createXAQueueConnection();
        }

        return xConn;
    }


    /**
     * JMS 1.1: the same as createQueueConnection().
     */
    public javax.jms.Connection createConnection() throws JMSException
    {
        return createQueueConnection();
    }

    /**
     * JMS 1.1: the same as createQueueConnection(user, password).
     */
    public javax.jms.Connection createConnection(String user, String password) throws JMSException
    {
        return createQueueConnection(user, password);
    }
}
