package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * A service connection to a JMS provider over which
 * sessions can be created.
 */
public class JMSServiceTopicConnection extends JMSServiceConnection
{
 
    //**************************
    //  member data
    //**************************
    
    XATopicConnection m_xaTopicConn = null; //the vendors XATopicConnection
      /** logging interface */
    private Logger m_logger = null;
    private static final String CLASS = JMSServiceTopicConnection.class.getName() ;
    

    //**************************
    // constructors
    //**************************
    
    /**
     *  The constructor.
     */
     public JMSServiceTopicConnection(Connection sConn
                                   , XAConnection xConn
                                   , JMSConnectionConfig connConfig
                                   , ObjectPool connectionPool
                                   , PoolKey poolKey)
    {   
         //create then initialize the standard connection
         super(sConn, connConfig, connectionPool, poolKey);
         m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
         // When the configuration does not use XA the factory passes a null XA connection, so this
         // field stays null and must not be used on that path.
         m_xaTopicConn = (XATopicConnection)xConn;        
    }   
    
    
    //**************************
    // methods
    //**************************   
    
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
            ServerSessionPool pool, int maxMessages, JMSServiceConnectionProxy connProxy)
            throws JMSException
    {
        // The consumer is tied to the given proxy only after the vendor call succeeds; if creation
        // throws, nothing is registered.
        ConnectionConsumer cc = ((TopicConnection)m_standardConn).createConnectionConsumer(topic, messageSelector, pool, maxMessages);
        super.addConnectionConsumerToProxyList(cc, connProxy);
        return cc;
    }
       
    
    /**
     * Create a durable connection consumer for this connection (optional operation).
     * this is an expert facility not used by client applications (non-transactional)
     */
    public ConnectionConsumer createDurableConnectionConsumer(
            Topic topic,
            String subscriptionName,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages,
            JMSServiceConnectionProxy connProxy) throws JMSException
    {
        ConnectionConsumer cc = 
        	((TopicConnection)m_standardConn).createDurableConnectionConsumer(
                topic, subscriptionName, messageSelector, sessionPool, maxMessages);
        // Same as the non-durable case: the proxy is registered only once the vendor has created
        // the durable consumer.
        super.addConnectionConsumerToProxyList(cc, connProxy);
        return cc;
       
    }
    
    
    /**
     * Create a JMS proxy connection session in the specified mode
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy connProxy) 
           throws JMSException
    {
        // The cast throws ClassCastException if createSession returns a session that is not a
        // TopicSession.
        return (TopicSession)createSession(transacted, acknowledgeMode, connProxy);
    }
    
    
    /**
     * Returns a newly created JMSServiceSession belonging to this JMSServiceConnection.
     * When XA is used, the session wraps a new vendor XATopicSession.
     */
    protected Session getSession(boolean transacted, int acknowledgeMode, JMSServiceConnectionProxy connProxy) 
           throws JMSException
    {
    	JMSServiceTopicSession serviceSession = null;

    	// Without XA no vendor session is opened here; with XA each call opens a new vendor
    	// XATopicSession, which needs the XA connection built by the factory under XA
    	// configuration.
    	if (!m_config.isUsingXA())
    	{
    		serviceSession =
    			new JMSServiceTopicSession(acknowledgeMode, transacted, connProxy);
    	}
    	else 
    	{
    		XATopicSession session = m_xaTopicConn.createXATopicSession();
    		serviceSession = 
    			new JMSServiceTopicSession(session, acknowledgeMode, transacted, connProxy );
    	}

    	return serviceSession;
    }
    
  
    /**
     * Creates and returns a new vendor Session belonging to this JMSServiceConnection.
     */
    protected Session createVendorSession(boolean transacted, int acknowledgeMode) 
    	throws JMSException
    {
    	// Vendor sessions always come from the standard connection, never from the XA connection,
    	// even when XA is in use.
    	return ((TopicConnection)m_standardConn).createTopicSession(transacted, acknowledgeMode);   
    }
    
   
    
    /**
     * Closes underlying vendor XA Connection(s).
     * This will ultimately trigger the termination of all associated vendor XA Sessions(s).
     */
    protected void closeXaConnection() throws JMSException
    {
    	m_logger.debug("closingXaConnection");
    	// Non-XA connections hold a null XA connection, and synchronizing on null would throw
    	// NullPointerException, so the guard must stay ahead of the lock.
    	if (isUsingXA())
    	{
    		// Closing under this lock keeps it from overlapping any other block that locks the
    		// same XA connection.
    		synchronized (m_xaTopicConn)
    		{
    			m_xaTopicConn.close();
    		}
    	}
    }
    

    
}
