package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionPoolConfig;
import com.hp.mwlabs.as.services.jms.config.JMSDestinationLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;
import com.hp.mwlabs.as.services.jms.jndi.JMSResourceProviderDescriptor;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;

import java.util.HashMap;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.w3c.dom.Document;

/**
 * Service lifecycle in call order: setServiceContext clones the configuration, initializeService
 * builds the pool and monitor from it, startService starts them and registers the descriptor,
 * stopService tears them down, and destroyService drops the references. As a ResourceProvider it
 * turns lookup names into destinations or connection factories.
 */
public class JMSProviderService implements Animatable, Service, JMSService, ResourceProvider {

    private static final String CLASS = JMSProviderService.class.getName();
    private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

	// shortcuts
	public static final short TOPIC = 1;
	/**
	 * Factory-type codes for getConnectionFactory. Any value other than TOPIC takes the queue
	 * branch there. These are not the lookup type codes used in getResource, where 3 and 4 mean
	 * connection factories.
	 */
	public static final short QUEUE = 2;

	 // The connection factory objects that will be cached here for future reuse
	private HashMap m_connectionFactories = new HashMap(); //-- authType_factoryType_connId -> JMSServiceConnectionFactory instance
    
	// The service context for this service
	private ServiceContext m_context = null;

	//-- The configuration information for this service
    private Configuration m_config = null;
    
    // The connection pool that is used by the service
    private JMSConnectionPool m_connectionPool = null;

	//-- The resource provider descriptor for the service
	private JMSResourceProviderDescriptor m_descriptor = new JMSResourceProviderDescriptor();

	//-- The reference resolver used by the service
    private ReferenceResolver m_referenceResolver = null;

	//-- The transaction Manager used by the JMSServiceConnections
    private static TransactionManager m_tm = null;

    //-- The thread that will monitor the lifetimes of the per-thread connections.
    private DeadJmsConnectionMonitor m_connectionMonitor = null;


	// ---------------------------------------------------------------------------------------
	// LIFECYCLE METHODS
	// ---------------------------------------------------------------------------------------
    /**
     * 
     * @see com.hp.mw.csf.Animatable#initializeService()
     */
    public void initializeService() throws ServiceException {
		// m_config stays null when setServiceContext never ran or cloneConfiguration threw (that
		// exception is only printed), so the failure surfaces here as configIsNull.
		if(m_config != null) {
			Document document = m_config.getDocument();
	        // The repository must be loaded first, because createConnectionPool reads its pool
	        // settings from it.
	        JMSConfigurationRepositoryManager.initializeConfigurationRepository(document);
	        createConnectionPool();
	        // The monitor is given the pool reference, so it can only be built after
	        // createConnectionPool.
	        m_connectionMonitor = new DeadJmsConnectionMonitor(m_connectionPool);
		} else
			throw new ServiceException(CLASS, "configIsNull");
    }

    /**
     * 
     * @see com.hp.mw.csf.Animatable#startService()
     */
    public void startService() throws ServiceException {
		// start the pool here
		try {
			// Requires initializeService to have run; otherwise the pool and monitor are still
			// null.
			m_connectionPool.start();
			m_connectionMonitor.start();
		} catch (ObjectPoolException ope) {
			throw new ServiceException(CLASS, "cantStartPool", ope);
		}
		
		// acquire various services
		acquireReferenceResolver(); //-- acquire the reference resolver used by this service
		// m_tm is static, so every instance of this class shares the last transaction manager
		// acquired. The descriptor is registered only after the pool is running and both services
		// are held.
		acquireTransactionManager(); //-- acquire the transaction manager used by this service
		
		// register the descriptor with the reference resolver
		m_referenceResolver.setResourceProvider(m_descriptor, m_context.getContextProxy());
	}

    /**
     * 
     * @see com.hp.mw.csf.Animatable#stopService()
     */
    public void stopService() throws ServiceException  {
		// stop the pool's reaper and close all connections
		try {
			// Pooled connections are invalidated and destroyed before the monitor stops.
			stopConnectionPool();
			m_connectionMonitor.stopRunning();
		} catch (ObjectPoolException ope) {
			throw new ServiceException(CLASS, "cantStopPool", ope);
		}
		
        // cleanup and unregister
        if(m_referenceResolver != null) {
	        // The resolver is only unregistered and released if startService got far enough to
	        // acquire it.
	        m_referenceResolver.removeResourceProvider(m_descriptor);
	        m_context.releaseService(m_referenceResolver);
        }
        // This releases the transaction manager service, but the static reference stays set until
        // destroyService.
        m_context.releaseService(m_tm);
    }
    
    /**
     * 
     * @see com.hp.mw.csf.Animatable#destroyService()
     */
    public void destroyService() throws ServiceException {
		// release members
		m_connectionPool = null;
		m_connectionFactories = null;
        m_referenceResolver = null;
        m_connectionMonitor = null;
		// Static field, so clearing it affects every instance of this class.
		m_tm = null;
    }

    /** 
     * 
     * @see com.hp.mw.csf.Service#setServiceContext(com.hp.mw.csf.ServiceContext)
     */
    public void setServiceContext(ServiceContext context) {
		m_context = context; //-- Store the context
		// The factory is given the context before the configuration is cloned.
		JMSProviderFactory.setJmsContext(context); //-- Pass this context to the factory

		//-- Work on a clone of the configuration rather than on the context directly.
		try {
			// Cloning holds the context's monitor, so it is serialized with any other code locking
			// the same context.
			synchronized(m_context) { m_config = m_context.cloneConfiguration(); }
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------
	// RESOURCE METHODS - (Part of the ResourceProvider Interface)
	// -------------------------------------------------------------------------------------
    /**
     * <font color="red"><b>Intended For Internal Use Only</b></font>
     * @see com.hp.mwlabs.j2ee.naming.ResourceProvider#getResource(javax.naming.Reference, javax.naming.Context)
     */
    public Object getResource(Reference ref, Context context) {
        // The Reference must carry a "resource.name" address. The name is trimmed, so " jms/Q "
        // and "jms/Q" resolve the same, and a null or blank name, or one without a lookup entry,
        // gives null.
        String name = (String)ref.get("resource.name").getContent();
        
        // if null or empty string (i.e. no resource name) return
        if(name == null || (name = name.trim()).length() == 0)
            return null;

		//-- Obtain the type of the lookup (1 = Topic, 2 = Queue etc.) from the configuration repository
        JMSLookupConfig lookupConfig = JMSConfigurationRepositoryManager.getLookupConfig(name);
        if(lookupConfig == null)
            return null;
        int type = lookupConfig.getType();
         
        //-- Obtain the resource, based on the destination type in the lookup
        try {
            // Lookup type codes: 1 topic, 2 queue, 3 topic connection factory, 4 queue connection
            // factory. Any other code logs a warning, and a JMSException is logged, so in both
            // cases the caller only sees null.
            switch(type) {
                case JMSConfigurationRepositoryManager.TOPIC: //-- Topic
                    return getTopic(name);
                case JMSConfigurationRepositoryManager.QUEUE: //-- Queue
                    return getQueue(name);
                case JMSConfigurationRepositoryManager.TOPIC_FACTORY: //-- Topic Connection Factory
                    return getTopicConnectionFactory(name, getAuthType(ref));
                case JMSConfigurationRepositoryManager.QUEUE_FACTORY: //-- Queue Connection Factory
                    return getQueueConnectionFactory(name, getAuthType(ref));
                default:
                    m_logger.warn("unknownType");
            }
        } catch (JMSException jmse) {
            m_logger.error("getResource", jmse);
			return null;
        }
        return null;
    }

    //-- Helper method to obtain the authorization type from a Reference
    protected String getAuthType(Reference ref) {
        // Used when the reference has no "resource.authorization" address; two warnings naming the
        // resource are logged in that case.
        String authType = "Container";
        RefAddr refAddr = ref.get("resource.authorization");
        if(refAddr != null) { authType = (String)refAddr.getContent(); }
        else {
			m_logger.warn("noAuthSpecified1", ref.get("resource.name").getContent());
            m_logger.warn("noAuthSpecified2");
        }
        return authType;
    }
    

	// ----------------------------------------------------------------------------------------
	// CONNECTION FACTORY METHODS (only used for Queues/Topics)
	// ----------------------------------------------------------------------------------------
	public TopicConnectionFactory getTopicConnectionFactory(String lookupId, String authType) throws JMSException {
		// authType is part of the factory cache key, so the same lookup under different
		// authorization types gets separate factories.
		return (TopicConnectionFactory) getConnectionFactory(TOPIC, lookupId, authType);
	}
	
	public QueueConnectionFactory getQueueConnectionFactory(String lookupId, String authType) throws JMSException {
		return (QueueConnectionFactory) getConnectionFactory(QUEUE, lookupId, authType);
	}
	
	/**
	 * Used by the "get*ConnectionFactory" methods, this method consolidates redundant code.
	 * 
	 * @param factoryType
	 * @param lookupId
	 * @throws JMSException 
	 */
	protected ConnectionFactory getConnectionFactory(int factoryType, String lookupId, String authType) throws JMSException {
		
		//-- Using the supplied authorization type and the lookupId, a connectionId is obtained.  This key is
		//-- used to store and retrieve ConnectionFactory instances from the cache.			
		JMSConnectionConfig connConfig = null;
		JMSServiceConnectionFactory cf = null;
		String cacheKey = null;
		
		//-- Obtain the connection configuration from the lookup
		connConfig = JMSConfigurationRepositoryManager.getConnectionConfigFromLookup(lookupId);
		// A lookup with no connection configuration is reported as a JMSException naming the
		// lookup id.
		if(connConfig == null)
			throw new JMSException(ResourceManager.formatString(
					CLASS, "cantGetConnId", "Unable to obtain a connection Id for the lookup value: {0}. " +
					"This is indicative of a configuration problem.", lookupId));
	
		//-- Grab a topic or queue context and fetch from cache or create.  Use the cached
		//-- version if it's already instantiated.
		synchronized(m_connectionFactories) {
			// The check and the create happen under the cache lock, so concurrent callers with the
			// same key share one factory. createObject in the pool manager reads this map under
			// the same lock.
			if(factoryType == JMSProviderService.TOPIC) {				
				// Example key: authType "Container", type "topic", connection id "c1" gives
				// "Container_topic_c1".
				cacheKey = createFactoryCacheKey(authType, "topic", connConfig.getId());
				cf = (JMSServiceConnectionFactory)m_connectionFactories.get(cacheKey);
				if(cf == null) { //-- No connection factory exists for this id and authorization
					cf = new JMSServiceTopicConnectionFactory(
							m_connectionPool, m_context, connConfig, authType);
					m_connectionFactories.put(cacheKey, cf);
				}
			} else { //-- Queue
				cacheKey = createFactoryCacheKey(authType, "queue", connConfig.getId());
				cf = (JMSServiceConnectionFactory)m_connectionFactories.get(cacheKey);
				if(cf == null) { //-- No connection factory exists for this id and authorization
					cf = new JMSServiceQueueConnectionFactory(
							m_connectionPool, m_context, connConfig, authType);
					m_connectionFactories.put(cacheKey, cf);
				}
			}
		}
		// Entries stay cached for the life of the map; the same instance is returned for every
		// later call with the same key.
		return cf;
	}


	// ----------------------------------------------------------------------------------------
	// METHODS FOR OBTAINING ACTUAL DESTINATIONS (only Queues/Topics allowed!)
	// ----------------------------------------------------------------------------------------
	public Topic getTopic(String lookup) throws JMSException {
		//-- Obtain the destination from the config repository
		JMSDestinationLookupConfig config = (JMSDestinationLookupConfig)JMSConfigurationRepositoryManager.getLookupConfig(lookup);
		// The lookup must be configured as a destination lookup, since the cast fails otherwise.
		// The destination name comes from that config, while the provider is resolved separately
		// from the same lookup.
		if(config != null) 
			return getProviderForLookup(lookup).getTopic(config.getDestination());
		else
			throw new JMSException(ResourceManager.formatString(
					CLASS, "cantGetTopicConfig", "Unable to obtain the configuration information for the " +
					"topic lookup: {0}", lookup));
	}
	
	/**
	 * Mirrors getTopic for queues.
	 */
	public Queue getQueue(String lookup) throws JMSException {
		//-- Obtain the destination from the config repository
		JMSDestinationLookupConfig config = (JMSDestinationLookupConfig)JMSConfigurationRepositoryManager.getLookupConfig(lookup);
		if(config != null) 
			return getProviderForLookup(lookup).getQueue(config.getDestination());
		else
			throw new JMSException(ResourceManager.formatString(
					CLASS, "cantGetQueueConfig", "Unable to obtain the configuration information for the " +
					"queue lookup: {0}", lookup));
	}

	
	/**
	 * This method takes a lookup and returns the JMSProvider that should be used.
	 */
	protected JMSProvider getProviderForLookup(String lookup) throws JMSException {
		JMSProviderConfig providerConfig = JMSConfigurationRepositoryManager.getProviderConfigFromLookup(lookup);
		JMSProvider provider = null;
				
		// A lookup with no provider configuration becomes a JMSException naming the lookup.
		if(providerConfig == null) 
			throw new JMSException(ResourceManager.formatString(
					CLASS, "cantGetProviderId", "Unable to obtain a provider for the lookup value: {0}. " +
					"This is indicative of a configuration problem.", lookup));
		
		try {
			// Provider creation failures are rethrown as a JMSException carrying only the message
			// text.
			provider = JMSProviderFactory.getProvider(providerConfig.getId());			
		} catch (ProviderCreationException pce) { 
			throw new JMSException(pce.getMessage());
		}
		
		return provider;
	}

	
    /**
     * Returns the transaction manager used by this Resource Manager.
     */
    protected static TransactionManager getTransactionManager() {
        // Null before startService acquires it and after destroyService.
        return m_tm;
    }


	// ----------------------------------------------------------------------------------------
	// HELPER METHODS
	// ----------------------------------------------------------------------------------------

    /**  
     * Acquires the reference resolver which will be used for binding JMS resources.
     */
    private void acquireReferenceResolver() throws ServiceException {
    	m_referenceResolver = (ReferenceResolver)m_context.acquireService(ReferenceResolver.class, -1, null);    	
    }

    /**
     * Acquires the transaction manager and sets it as this Resource Manager's TM.
     */
    private void acquireTransactionManager() throws ServiceException {
    	m_tm = (TransactionManager)m_context.acquireService(TransactionManager.class, -1, null);    	    	
    }


	/**
	 * Creates the JMSConnectionPool used by this service
	 */
	private void createConnectionPool() {		
		// get the configuration informations for the pool
		JMSConnectionPoolConfig config = JMSConfigurationRepositoryManager.getConnectionPoolConfig();

		//--- Configure the pool object
		m_connectionPool = new JMSConnectionPool();
		m_connectionPool.setObjectManager(new JMSConnectionPoolManager());
		m_connectionPool.setObjectSelector(new JMSConnectionPoolSelector());
		// The cache limit and idle timeout come straight from the repository's pool configuration.
		m_connectionPool.setCacheLimit(config.getMaxPooled());
		m_connectionPool.setIdleTimeout(config.getIdleTimeout());
		// checkObject below reports null or invalidated connections as bad. These flags ask the
		// pool to run that check when a connection is acquired and when it is released.
		m_connectionPool.setCheckOnAcquire(true);
		m_connectionPool.setCheckOnRelease(true);		
	}

	/**
	 * Called to stop the underlying Object Pool
	 */
	 private void stopConnectionPool() throws ObjectPoolException {
	 	//-- close the connections (both XA and non) in the pool
	 	Object[] conns = m_connectionPool.getObjects();
	 	// Each connection is marked invalid before destroyConnection, so destroyObject, which
	 	// skips invalid entries, does not close it a second time when the pool stops. The
	 	// connections are closed before the pool is stopped.
	 	if(conns != null) {
		 	for(int i=0;i<conns.length;i++) {
	 			((JMSServiceConnection)conns[i]).setValid(false);
	 			((JMSServiceConnection)conns[i]).destroyConnection();
	 		}
	 	}
		//stop the pool (thereby killing its reaper thread)
		m_connectionPool.stop();
	 }
	
	/**
	 * Concatenates the provided keys (typically connectionId, authorization type and 
         * connection factory type) into a single string to form the cache key.
	 */
	private String createFactoryCacheKey(String authType, String factoryType, String connectionId) {
		// The argument order must match both callers. createObject rebuilds the key from
		// PoolKey.getType(), so that value must be the same "topic" or "queue" string used in
		// getConnectionFactory.
		return new StringBuffer().append(authType).append("_").append(factoryType).append("_").append(connectionId).toString();
	}
	
        //-- This inner class handles object creation in the pool
        private class JMSConnectionPoolManager implements ObjectManager {
               
            private Logger m_managerLogger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();

			public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException {
				JMSServiceConnectionFactory factory = null;
				JMSServiceConnection connection = null;
				// The request key must be a PoolKey; a null key is logged and rejected.
				PoolKey key = (PoolKey)request.getKey();
                                
				// grab the key, obtain a factory and create a connection
				if(key == null) {
					m_managerLogger.error("nullKey");
					throw new ObjectPoolException(CLASS, "nullKey");
				}
				//-- Obtain the factory from the cache -- basically, we want the associated factory for the authType
				//-- and lookupId
				synchronized(m_connectionFactories) {
					// A factory is only found if getConnectionFactory already cached one under the
					// same authType, type and id.
					String cacheKey = createFactoryCacheKey(key.getAuthType(), key.getType(), key.getId());			
					factory = (JMSServiceConnectionFactory)m_connectionFactories.get(cacheKey);
				}
				
				try { 
					connection = factory.getJMSConnection(key);
				} catch(JMSException e) {
					m_managerLogger.warn("cantCreateConnection", e.toString());
					throw new ObjectPoolException(CLASS, "cantCreateConnection", e);
				}
				return new DefaultObjectDescription(connection, connection.getClass().getName(), key, -1, 0L);
			}
            /**
             * A null or invalidated connection counts as bad.
             */
            public boolean checkObject(ObjectPoolEntry entry) {
				JMSServiceConnection conn = (JMSServiceConnection)((ObjectDescription)entry).getObject();
                if(conn == null) { return false; }
                else { return conn.isValid(); }
            }
            public void destroyObject(ObjectPoolEntry entry) {
                JMSServiceConnection conn = (JMSServiceConnection)((ObjectDescription)entry).getObject();
				// Invalid connections are skipped, since whoever invalidated them has already
				// closed them. An enlisted connection is not closed while a transaction holds it;
				// it is only marked invalid.
				if(conn != null && conn.isValid()) {  //-- If not valid, it's already been taken away
					if(!conn.isEnlisted()) {
						try {
							conn.closeActualConnection();
						} catch(JMSException jmse) {
							m_managerLogger.warn("unableToCloseNonXa", jmse);
						}
						// Runs in its own try, so the XA close is still attempted when the non-XA
						// close failed.
						try {
							conn.closeXaConnection();
						} catch(JMSException jmse) {
							m_managerLogger.warn("unableToCloseXa",	jmse);
						}
					} else  {
						conn.setValid(false);
					}
				}}}
}
