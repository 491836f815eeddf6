package com.hp.mwlabs.as.services.jms;

import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * Factory for creating JMS Service topic connections.
 */
public class JMSServiceTopicConnectionFactory 
    extends JMSServiceConnectionFactory 
    implements TopicConnectionFactory
{
    
    //**************************
    // constructors
    //**************************
    
	public JMSServiceTopicConnectionFactory(JMSConnectionPool connPool
										, ServiceContext context
										, JMSConnectionConfig connConfig
										, String authType) throws JMSException
	{
		super(connPool, context, connConfig, authType);
		m_factoryType = "topic";
	}
    
    
	//**************************
	// implemented JMS methods
	//**************************
	
	
	public TopicConnection createTopicConnection() throws JMSException 
	{     
		JMSServiceTopicConnection connection = null;
		// In "Container" mode the configured user and password are used; any other auth type
		// passes no credentials.
		if(m_authType.equals("Container"))
			connection = (JMSServiceTopicConnection)getConnection(m_connectionConfig.getUser(), m_connectionConfig.getPassword());
        else
            connection = (JMSServiceTopicConnection)getConnection(null, null);
		// Every call wraps the connection in a new proxy, and the proxy registers itself with that
		// connection.
		return new JMSServiceTopicConnectionProxy(connection);
	}
	
	
	/**
	 * 
	 * Return a JMSService non-XA connection
	 */
	public TopicConnection createTopicConnection(String user, String password) 
		throws JMSException 
	{
		JMSServiceTopicConnection connection = null;
		// In "Container" mode the caller's user and password are ignored in favour of the
		// configured ones.
		if(m_authType.equals("Container"))
			connection = (JMSServiceTopicConnection)getConnection(m_connectionConfig.getUser(), m_connectionConfig.getPassword());
		else
        	connection = (JMSServiceTopicConnection)getConnection(user, password);
		return new JMSServiceTopicConnectionProxy(connection);
	}
    
    
    /**
     *  Returns a JMS connection for this factory based on
     * the configuration parameters provided.
     * Connections are not cached here. They are in the
     * JMSConnectionPool instance.
     */
    protected JMSServiceConnection getJMSConnection(PoolKey poolKey) throws JMSException
    	
    {
        TopicConnectionFactory tcf=null;
    	XATopicConnection xConn=null;
    	TopicConnection sConn=null;
    	
    	//obtain vendor provider factories as specified in the connection config
		if(m_connectionConfig.isUsingXA()){
            // The same factory later feeds both getXaConnection, which casts it to
            // XATopicConnectionFactory, and getStandardConnection, so under XA it must implement
            // both interfaces.
            tcf = m_provider.getXATopicConnectionFactory(m_connectionConfig);
	    	//establish vendor xa connection, if needed
            xConn = getXaConnection(poolKey, tcf);
        }else{
            tcf = m_provider.getTopicConnectionFactory(m_connectionConfig);
        }

        //establish vendor standard connection; a failure closes the xa connection opened above
        try {
            sConn= getStandardConnection(poolKey, tcf);
        } catch(JMSException e) {
            if(xConn != null)
                xConn.close();
            throw e;
        }
       
        //create the JMSServiceConnection
    	return new JMSServiceTopicConnection(
                        sConn //standard connection
                        , xConn //xa connection
                        , m_connectionConfig //connection configuration
                        , m_connectionPool //the pool that created this connection
                        , poolKey);
    }
    
    /**
     *  Get a vendor standard connection belonging to JMSServiceTopicConnection
     */
    private TopicConnection getStandardConnection(PoolKey poolKey, TopicConnectionFactory tcf) throws JMSException
	{
        TopicConnection sConn = null;
    	String user = poolKey.getUser();
        String pwd = poolKey.getPassword();
        // Credentials are passed if either value is non-empty; for example user "app" with a null
        // password calls createTopicConnection("app", null). Only when both are null or empty is
        // the provider's default identity used.
        if((user != null && !user.equals("")) || (pwd != null && !pwd.equals("")))
        {
        	sConn = tcf.createTopicConnection(user, pwd);
        }
        else
        {
        	sConn = tcf.createTopicConnection();
        }
        
        //set client id
        setClientIdOnConnection(sConn);
        
        return sConn;
	}
    
    /**
     * Get a vendor xa connection belonging to JMSServiceTopicConnection
     */
    private XATopicConnection getXaConnection(PoolKey poolKey, TopicConnectionFactory tcf) throws JMSException
    {
        XATopicConnection xConn = null;
        
    	String user = poolKey.getUser();
        String pwd = poolKey.getPassword();
        // Same credential rule as for the standard connection, so both connections open under one
        // identity.
        if((user != null && !user.equals("")) || (pwd != null && !pwd.equals("")))
		{
			xConn = ((XATopicConnectionFactory)tcf).createXATopicConnection(user, pwd);
		}
		else
		{
			xConn = ((XATopicConnectionFactory)tcf).createXATopicConnection();
		}
        return xConn;
	}

    /**
     * JMS 1.1: the same as createTopicConnection().
     */
    public javax.jms.Connection createConnection() throws JMSException
    {
        return createTopicConnection();
    }

    /**
     * JMS 1.1: the same as createTopicConnection(user, password).
     */
    public javax.jms.Connection createConnection(String user, String password) throws JMSException
    {
        return createTopicConnection(user, password);
    }
}
