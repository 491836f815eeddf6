package com.hp.mwlabs.as.services.jms;

import com.hp.mw.as.services.jms.JMSProvider;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.services.jms.config.HpmsInitializationConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;
import com.hp.mwlabs.as.services.jms.providers.HpmsLocalTransportInitialization;

import java.util.HashMap;

/**
 * JMSProviderFactory is responsible for providing a JMSProvider object
 * that is specific to the vendor passed in by name.  This JMSProvider object
 * will be sent back to the caller, whether it's a simple lookup operation
 * or a message sending or receiving operation.
 */
public class JMSProviderFactory {

    /**
     * A simple HashMap used to store and retrieve JMSProvider instances 
     * by name, as once they are created, they serve for the duration of 
     * the JMSProviderFactory class that uses them.  This saves us the
     * overhead of re-initializing providers every time they are used.
     */
    private static HashMap m_providers = new HashMap();

    /**
     * This is the logging channel used throughout the JMS code path.
     */
    private static Logger m_logger = 
        LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS = JMSProviderFactory.class.getName();

  /**
   * This context is handed to every HPMS provider at creation time. If setJmsContext was never
   * called, it is null.
   */
  private static ServiceContext m_jmsServiceContext;
  
    /**
     * Private constructor to preclude instantiating the JMSProviderFactory.
     * Only class methods should be used.
     */
    private JMSProviderFactory() { }

                                                                                                                              
    /**
     * This is not synchronized with getProvider. It only affects providers created afterwards,
     * since cached providers keep the context they were configured with.
     */
    public static void setJmsContext(ServiceContext context) {
      m_jmsServiceContext = context;
    }
  
    /**
     * This is the method that should be called outside this class object.
     * When a JMS provider is needed to accomplish some work related to
     * JMS, one should call this method to get the freshly initialized
     * provider.  The provider will then be used to obtain a message sender
     * or receiver.
     * 
     * @param providerId The name of the provider we want in the same 
     *                   form as is given in the server.xml file.
     * @return JMSProvider Returns the requested provider.
     * @exception ProviderCreationException Thrown if the provider class
     *                                      cannot be loaded or instantiated.
     */
    public static synchronized JMSProvider getProvider(String providerId) 
        throws ProviderCreationException {

        //Set the initial value of the provider to null.
        JMSProvider provider = null;

        //Try and get the provider from the stored HashMap.
        provider = (JMSProvider) m_providers.get(providerId);

        //If this is the first time this provider was used, then
        //the get method will return null, as it isn't in the HashMap yet.
        //Having it return null means we still need to initialize it, and then
        //store it in the HashMap for future use.
        if(provider == null) {

            //Create a new provider object to return to the user.
            provider = createProviderObject(providerId);
        } 
        // Because the method is synchronized, the check and the creation happen under the class
        // lock, so each id is built at most once. Providers are cached for the life of the class
        // and never removed. A failed creation caches nothing, so the next call tries again.
        return provider;
    }

    /**
     * This method will check to make sure the provider class expected
     * is really available on the system.  If it is, then one will be created.
     * 
     * @param providerId The name of the provider we want in the same 
     *                   form as is given in the server.xml file.
     * @return JMSProvider Returns the shiny new provider.
     * @exception ProviderCreationException Thrown if the provider class
     *                                      cannot be loaded or instantiated.
     */
    private static JMSProvider createProviderObject(String providerId) 
        throws ProviderCreationException {
        JMSProvider provider = null;
        JMSProviderConfig config = 
            JMSConfigurationRepositoryManager.getProviderConfig(providerId);
        String providerClass = config.getProviderClass();

        //Instantiate the provider in a try/catch block.
        try { 
            //Explicitly load the class we're going to wake up.
            Class clazz = Class.forName(providerClass);
            
            //Have it instantiate a member of the JMSProvider class we're
            //interested in.
            provider = (JMSProvider) clazz.newInstance();
        } catch(Throwable t) {
            // Catching Throwable means that a missing class, a failed constructor, a failed cast
            // or a linkage error all surface as ProviderCreationException, carrying only the
            // cause's text.
            throw new ProviderCreationException(
                ResourceManager.formatString(CLASS, "unableToCreate", 
                "Unable to create JMS Provider: {0}", t.toString()));

        } 

        //Have the provider configure itself now that it has been instantiated.
        provider.init(config);

      // HPMS providers receive their extra configuration only after init(config) has returned.
      if (provider instanceof HpmsLocalTransportInitialization) {
        HpmsInitializationConfig hpmsConfig = new HpmsInitializationConfig(m_jmsServiceContext);
        //Pass the HPMS initialization configuration to the provider.
        ((HpmsLocalTransportInitialization)provider).configure(hpmsConfig);
      }
      
        //Add the new provider object to the HashMap of providers.
        m_providers.put(providerId, provider);
        // The provider is cached only after init and configure have both returned, so a provider
        // that fails during either step is never stored.
        return provider;
    }
}
