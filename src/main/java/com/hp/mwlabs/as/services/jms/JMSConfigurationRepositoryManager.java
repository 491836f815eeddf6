package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionPoolConfig;
import com.hp.mwlabs.as.services.jms.config.JMSDestinationLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSFactoryLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSLookupConfig;
import com.hp.mwlabs.as.services.jms.config.JMSProviderConfig;
import com.hp.mwlabs.as.services.jms.config.PingInfo;
import com.hp.mwlabs.common.util.SchemaTypeUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The JMSConfigurationRepositoryManager provides local configuration
 * information obtained from the jms block contained in the user's
 * server.xml file.
 */
public class JMSConfigurationRepositoryManager {

    /**
     * These are the lookup type codes stored in lookup configs. getTypeFromElementName returns 0
     * for any other tag name.
     */
    public final static int TOPIC = 1;
    public final static int QUEUE = 2;
    public final static int TOPIC_FACTORY = 3;
    public final static int QUEUE_FACTORY = 4;

    public final static String SONIC_TYPE = "sonic";
    public final static String GENERIC_TYPE = "generic";
    public final static String HPMS_TYPE = "hpms";

    public final static String SONIC_PROVIDER = 
        "com.hp.mwlabs.as.services.jms.providers.sonic.SonicJMSProvider";
    public final static String GENERIC_PROVIDER = 
        "com.hp.mwlabs.as.services.jms.providers.GenericProvider";
    public final static String HPMS_PROVIDER = 
        "com.hp.mwlabs.as.services.jms.providers.HpmsProvider";

    public final static String GENERIC_PING = "com.hp.mwlabs.as.services.jms.GenericJmsPing";

    /**
     * A value of -1 is the default for max-sessions and max-cache-limit when the attribute does
     * not supply a number.
     */
    public final static int UNLIMITED = -1;

    /**
     * An HashMap keyed by lookup names, providing JMSLookupConfig objects
     * containing all the jms configuration information in the server.xml file.
     */
    private static HashMap m_lookups = new HashMap();
    
    /**
     * An HashMap keyed by connection name, providing a JMSConnectionConfig
     * containing information about the jms-provider from which it was obtained.
     */
    private static HashMap m_connections = new HashMap();

    /**
     * An HashMap keyed by JMS provider id, providing a JMSProviderConfig
     * object containing information pulled from the server.xml file.
     */
    private static HashMap m_providers = new HashMap();

    private static JMSConnectionPoolConfig m_poolConfig = null;
    
    /**
     * The default of 300000 ms is five minutes. It holds until setPingDelay runs during
     * initializeConfigurationRepository.
     */
    private static long m_pingDelay = 300000L;

    /**
     * This is the logging channel used throughout the JMS code path.
     */
    private static Logger m_logger = 
        LogChannelFactory.getChannel("jmsLogChannel").getLogger();

    private static final String CLASS = 
        JMSConfigurationRepositoryManager.class.getName();

    /**
     * Providers must be parsed before connections, because createConnectionConfig looks up each
     * connection's provider in m_providers. Lookups only record ids, so their order does not
     * matter. The maps are static and never cleared here, so a second call merges into the
     * existing entries, and equal keys are overwritten.
     */
    static void initializeConfigurationRepository(Document document) {
        setPingDelay(document);
        createLookupConfig(document);
        createProviderConfig(document);
        createConnectionConfig(document);
        createConnectionPoolConfig(document);        
    }
    
    public static JMSLookupConfig getLookupConfig(String lookupName) {
        return (JMSLookupConfig) m_lookups.get(lookupName);
    }

    public static JMSProviderConfig getProviderConfig(String id) {
        return (JMSProviderConfig) m_providers.get(id);
    }    

    public static JMSConnectionConfig getConnectionConfig(String id) {
        return (JMSConnectionConfig) m_connections.get(id);
    }

    public static String getConnectionIdFromLookup(String lookupId) {
        JMSFactoryLookupConfig lookupConfig = 
            (JMSFactoryLookupConfig) m_lookups.get(lookupId);
        if (lookupConfig != null) {
            return lookupConfig.getConnectionId();
        } else {
            return null;
        }
    }

    public static String getProviderIdFromLookup(String lookupId) {
        JMSLookupConfig lookupConfig = 
            (JMSLookupConfig) m_lookups.get(lookupId);
        if(lookupConfig != null) {
            return lookupConfig.getProviderId();
        } else {
            return null;
        }
    }

    /**
     * This returns null when the lookup is unknown or carries no connection id, and also when no
     * connection is stored under that id.
     */
    public static JMSConnectionConfig getConnectionConfigFromLookup(String lookupId) {
        String connectionId = getConnectionIdFromLookup(lookupId); 
        if(connectionId != null) {
            return getConnectionConfig(connectionId);
        } else {
            return null;
        }
    }

    /**
     * This returns null when the lookup is unknown or has no provider id, or when no provider is
     * stored under that id.
     */
    public static JMSProviderConfig getProviderConfigFromLookup(String lookupId) {
        String providerId = getProviderIdFromLookup(lookupId);
        if(providerId != null) {
            return getProviderConfig(providerId);
        } else {
            return null;
        }
    }

    public static JMSConnectionPoolConfig getConnectionPoolConfig()
    {
        return m_poolConfig;
    }

    public static long getConnectionMonitorPingDelay() {
        return m_pingDelay;
    }
    
    /**
     * The ping-interval duration is converted to milliseconds, and 300000 is passed as the
     * fallback value.
     */
    private static void setPingDelay(Document document) {
        Element e = (Element) document.getElementsByTagName(
            "dead-connection-detection").item(0);
        if(e != null)
        m_pingDelay = SchemaTypeUtil.durationToMillis(
            e.getAttribute("ping-interval"), 300000L, m_logger, CLASS, 
            "pingValue");
    }
    
    /**
     * The createLookupConfig method parses the xml document object model,
     * extracting from it the information in each lookup node, and then
     * creating an JMSLookupConfig object for each lookup.  These lookup 
     * configurations are aggregated into the m_lookups HashMap for 
     * retrieval by the user.
     * 
     * @param document A xml document containing jms specific data.
     */
    private static void createLookupConfig(Document document) {
        NodeList nodeList = null;
        
        // All four kinds share m_lookups keyed by jndi-name. Because they are parsed in this
        // order, a factory whose name matches a topic or queue replaces that entry.
        nodeList = document.getElementsByTagName("topic");
        parseLookupData(nodeList);

        nodeList = document.getElementsByTagName("queue");
        parseLookupData(nodeList);

        nodeList = document.getElementsByTagName("topic-connection-factory");
        parseLookupData(nodeList);

        nodeList = document.getElementsByTagName("queue-connection-factory");
        parseLookupData(nodeList);
    }

    /**
     * The createProviderConfig method parses the xml document object model,
     * extracting from it the information in each jms-provider node, and then
     * creating a JMSProviderConfig object for each provider.  These provider
     * configurations are aggregated into the m_providers HashMap for 
     * retrieval by the user.
     * 
     * @param document A xml document containing jms specific data.
     */
    private static void createProviderConfig(Document document) {
        Element e = null;
        String providerUrl = null;
        String id = null;
        String providerClass = null;
        String providerContext = null;
        String tcfLookup = null;
        String qcfLookup = null;

        NodeList nodeList = 
            document.getElementsByTagName("jms-provider");
        
        if(nodeList != null) {
            int length = nodeList.getLength();
            for(int loop = 0; loop < length; loop++) {
                e = (Element) nodeList.item(loop);

                //Set a default value in case the value is misspecified in the xml
                //file.
                providerUrl = "localhost:2506";
                String temp = e.getAttribute("provider-url");
                if(temp != null && !temp.equals("")) {
                    providerUrl = temp;
                }

                // A missing id is only logged. The provider is still built and stored under
                // whatever getAttribute returned.
                id = e.getAttribute("id");
                if(id == null || id.equals("")) {
                    m_logger.warn("idNotSpecified");
                }

                providerContext = e.getAttribute("provider-context");

                tcfLookup = e.getAttribute("tcf-jndi-name");
                qcfLookup = e.getAttribute("qcf-jndi-name");

                //Determine the requested JMS provider class name
                //from the xml node.
                providerClass = getProviderClass(e, id);
                
                //Create a JMSProviderConfig from the information in the xml node,
                //and add it to the HashMap of providers.
                m_providers.put(id, new JMSProviderConfig(id, providerClass,
                    providerContext, providerUrl, tcfLookup, qcfLookup));
            }
        }
    }

    /**
     * Method to determine the JMS provider class name from the data
     * contained in the xml document object model.
     * 
     * @param element jms-provider node in the xml tree containing a
     *                user-defined-provider-type or provider-type tag.
     * @param id The id of the jms provider.
     * @return String Class name for the jms provider.
     */
    private static String getProviderClass(Element element,
                                           String id) {
        // A user-defined-provider-type class-name takes precedence over a provider-type vendor.
        // Vendor names are matched without regard to case. If neither yields a value, or the
        // vendor is unknown, SONIC_PROVIDER is used.
        String provider = null;
        Element e = (Element) element.
            getElementsByTagName("user-defined-provider-type").item(0);
        if(e != null) {
            provider = e.getAttribute("class-name");
        }
        if(provider == null || provider.equals("")) {
            e = (Element) element.
                getElementsByTagName("provider-type").item(0);
            if(e != null) {
                provider = e.getAttribute("vendor");
            }
            if(provider != null && !provider.equals("")) {
                if(provider.equalsIgnoreCase("hpms")) {
                    provider = HPMS_PROVIDER;
                } else if(provider.equalsIgnoreCase("sonic")) {
                    provider = SONIC_PROVIDER;
                } else if(provider.equalsIgnoreCase("generic")) {
                    provider = GENERIC_PROVIDER;
                } else {
                    m_logger.warn("unknownType");
                    m_logger.warn("availableOptions");
                    provider = null;
                }
            }
        }
        if(provider == null || provider.equals("")) {
            m_logger.info("usingDefault", id);
            provider = SONIC_PROVIDER;
        }
        return provider;
    }
    
    /**
     * Method to create a JMSConnectionConfig from the data contained in the xml
     * document object model.
     * 
     * @param document The xml document object model. 
     */
    private static void createConnectionConfig(Document document) {
        NodeList nodeList = null;
        Element e = null;
        JMSProviderConfig config = null;        
        String id = null;
        String user = null;
        String password = null;
        int maxSessions = UNLIMITED;
        boolean pooled = true;
        boolean useXA = false;

        nodeList = document.getElementsByTagName("connection");
        if(nodeList != null) {
            int length = nodeList.getLength();
            for(int loop = 0; loop < length; loop++) {
                e = (Element) nodeList.item(loop);
                id = e.getAttribute("id");
                if(id == null || id.equals("")) {
                    m_logger.warn("missingConnectionId");
                    continue;
                }

                user = e.getAttribute("user");
                password = e.getAttribute("password");
                maxSessions = SchemaTypeUtil.intValue(
                    e.getAttribute("max-sessions"), UNLIMITED, m_logger, 
                    CLASS, "maxSessions");
                pooled = SchemaTypeUtil.booleanValue(
                    e.getAttribute("pooled"), true, m_logger, CLASS, "pooled");
                useXA = SchemaTypeUtil.booleanValue(
                    e.getAttribute("use-xa"), false, m_logger, CLASS, "useXA");
                // Each connection belongs to the provider two element levels above it. This lookup
                // gives null if that provider id was not stored.
                config = (JMSProviderConfig) m_providers.get(
                    getParentIdForElement(e, 2));

                PingInfo pingInfo = getPingInfo(e, id);

                JMSConnectionConfig connConfig = new JMSConnectionConfig(
                    id, user, password, useXA, maxSessions, 
                    pingInfo.isEnabled(), pingInfo.getClassName(), pooled, 
                    config);

                //Add the new connection configuration to the 
                //HashMap of configurations.
                m_connections.put(id, connConfig);
            }
        }
    }

    /**
     * Method to create a PingInfo from the data contained in the xml
     * document object model that specifies the JMS Ping configuration
     * for a JMS Connection.
     * 
     * @param element The connection node in the xml tree.
     * @param id The id of the connection.
     */
    private static PingInfo getPingInfo(Element element, String id) {
        // A user-defined-ping takes precedence over a ping element. When neither is present, the
        // PingInfo keeps its own default class name and enabled flag.
        PingInfo pingInfo = new PingInfo();

        Element e = (Element) element.getElementsByTagName(
            "user-defined-ping").item(0);
        if(e != null) {
            getUserDefinedPingInfo(e, pingInfo, id);
        } else {
            if((e = (Element) element.getElementsByTagName(
                "ping").item(0)) != null) {
                getPredefinedPingInfo(e, pingInfo, id);
            } else {
                m_logger.info("noPingSpecified");
                m_logger.info("usingBothDefaults", pingInfo.getClassName(), 
                    String.valueOf(pingInfo.isEnabled()));
            }
        }
        return pingInfo;
    }

    private static void getPredefinedPingInfo(Element e, 
                                              PingInfo pingInfo, 
                                              String id) {
        String pingType = e.getAttribute("vendor");
        if(pingType != null && !pingType.equals("")) {
            if(pingType.equalsIgnoreCase(SONIC_TYPE)) {
                // For sonic, the literal string "none" is stored as the class name instead of a
                // ping class.
                pingInfo.setClassName("none");
            } else if(pingType.equalsIgnoreCase(GENERIC_TYPE)) {
                pingInfo.setClassName(GENERIC_PING);
            } else {
                // For an unrecognized vendor, the PingInfo keeps its default class name.
                m_logger.warn("unknownPingType");
                m_logger.warn("availablePingOptions");
                m_logger.info("usingDefaultPing", id);
            }
        } else {
            m_logger.info("usingDefaultPing", id);
        }
        // The enabled attribute is read whatever the vendor was, and it defaults to true.
        pingInfo.setEnabled(
            SchemaTypeUtil.booleanValue(e.getAttribute("enabled"), true, 
            m_logger, CLASS, "enabled"));
    }

    private static void getUserDefinedPingInfo(Element e, 
                                               PingInfo pingInfo, 
                                               String id) {
        // An empty class-name keeps the PingInfo default class, but enabled is still read and
        // defaults to true.
        String temp = e.getAttribute("class-name");
        if(temp != null && !temp.equals("")) {
            pingInfo.setClassName(temp);
        } else {
            m_logger.info("usingDefaultPing", id);
        }
        pingInfo.setEnabled(
            SchemaTypeUtil.booleanValue(e.getAttribute("enabled"), true, 
            m_logger, CLASS, "userPingEnabled"));
    }

    /**
     * Only the first connection-pool element is read. The defaults are -1 for the cache limit and
     * 3600000 ms, which is one hour, for the idle timeout.
     */
    private static void createConnectionPoolConfig(Document document) {
        int maxPooled = UNLIMITED;
        long idleTimeout = 3600000L;

        NodeList nodeList = document.getElementsByTagName("connection-pool");

        if(nodeList != null && nodeList.item(0) != null) {
            Element element = (Element) nodeList.item(0);

            maxPooled = SchemaTypeUtil.intValue(
                element.getAttribute("max-cache-limit"), maxPooled, m_logger, 
                CLASS, "maxPooled");

            idleTimeout = SchemaTypeUtil.durationToMillis(
                element.getAttribute("idle-timeout"), idleTimeout, m_logger, 
                CLASS, "idle");
        }
        m_poolConfig = new JMSConnectionPoolConfig(maxPooled, idleTimeout);
    }

    /**
     * The parseLookupData method parses the xml document object model,
     * extracting from it the type (topic, queue, etc) and name information
     * for later processing.
     * 
     * @param nodeList A list of nodes resulting from the xml document object
     *                 model's getElementsByTagName(String tagname) call.
     */
    private static void parseLookupData(NodeList nodeList) {
        String lookup = null;
        String providerId = null;
        String connectionId = null;
        int type = 0;
        String destination = null;

        Element e = null;

        if(nodeList != null) {
            int listLength = nodeList.getLength();
            for(int loop = 0; loop < listLength; loop++) {
                e = (Element) nodeList.item(loop);
                type = getTypeFromElementName(e);
                lookup = e.getAttribute("jndi-name");
                // The nesting is provider, then one level, then connection, then one level, then
                // factory. A destination therefore finds its provider two levels up. A factory
                // finds its connection two levels up and its provider four levels up.
                if(type == TOPIC || type == QUEUE) {
                    destination = e.getAttribute("destination");
                    providerId = getParentIdForElement(e, 2);
                    m_lookups.put(lookup, new JMSDestinationLookupConfig(
                        lookup, providerId, type, destination));
                } else {
                    connectionId = getParentIdForElement(e, 2);
                    providerId = getParentIdForElement(e, 4);
                    m_lookups.put(lookup, new JMSFactoryLookupConfig(
                        lookup, providerId, connectionId, type));
                }
            }
        }
    }

    /**
     * createLookupConfig only passes these four tag names, so the 0 branch is not reached from
     * there.
     */
    private static int getTypeFromElementName(Element e) {
        String name = e.getTagName();
        if("topic".equals(name)) {
            return TOPIC;
        } else if("queue".equals(name)) {
            return QUEUE;
        } else if("topic-connection-factory".equals(name)) {
            return TOPIC_FACTORY;
        } else if("queue-connection-factory".equals(name)) {
            return QUEUE_FACTORY;
        } else {
            m_logger.warn("badType");
            return 0;
        }
    }

    /**
     * Each step up is cast to Element. A levelsUp of 0 reads the id of e itself.
     */
    private static String getParentIdForElement(Element e, int levelsUp) {
        Element parent = e;        
        for(int l = 0; l < levelsUp; l++) {
            parent = (Element) parent.getParentNode();
        }
        return parent.getAttribute("id");
    }
}
