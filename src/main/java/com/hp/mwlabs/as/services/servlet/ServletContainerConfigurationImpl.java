package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mwlabs.as.services.servlet.descriptors.AccessProviderDescriptor;
import com.hp.mwlabs.as.services.servlet.descriptors.Descriptors;
import com.hp.mwlabs.as.services.servlet.descriptors.SingleSignon;
import com.hp.mwlabs.j2ee.containers.servlet.LocaleEncodingMapping;
import com.hp.mwlabs.j2ee.containers.servlet.ProtocolPropertyAdapterDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainerConfiguration;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.WebContainer;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maintains the configuration information for a particular,
 * presumably running, servlet container. In addition it maintains
 * information necessary for dispatching requests to the various
 * installed servlet containers.
 */
public class ServletContainerConfigurationImpl
    implements ServletContainerConfiguration {
    /**
     * CLASS names this class as the source for localized messages and log entries.
     */
    private static final String CLASS =
        ServletContainerConfigurationImpl.class.getName();
    
    
    //the local message keys used by the class
    private final static String MESSAGE_NULL_CONFIGURATION = 
        "nullConfiguration";
    private final static String MESSAGE_EXCEPTION_LOAD = 
        "exceptionLoad";
    private final static String MESSAGE_BAD_URL = 
        "badURL";
    private final static String MESSAGE_EMPTY_URL = 
        "emptyURL";
    private final static String MESSAGE_MISSING_ELEMENT = 
        "missingElement";
    private final static String MESSAGE_INVALID_ROOT = 
        "invalidRoot";
    private final static String MESSAGE_INVALID_TEMP =
        "invalidTemp";
    private final static String MESSAGE_MISSING_TEMP =
        "missingTemp";
    private final static String MESSAGE_DEFAULTING_ENCODING =
        "defaultingEncoding";
    private static final String MESSAGE_LOADING_DEFAULT_WEB_CONTAINER = 
        "loadingDefaultWebContainer";
    private static final String MESSAGE_FINISHED_LOADING_DEFAULT_WEB_CONTAINER = 
        "finishedLoadingDefaultWebContainer"; 
    private static final String MESSAGE_SET_TEMP = 
        "setTemp";
    private static final String MESSAGE_SET_ENCODING = 
        "setEncoding"; 
    //tag names
    private static final String TAG_WEB_CONTAINER = 
        "web-container";
    private static final String TAG_SINGLE_SIGNON = 
        "single-sign-on";
    
    
    protected String m_accessProviderName;
    protected Configuration m_configuration;
    protected Vector m_localeEncodingMappings;
    protected Vector m_protocolPropertyAdapters; 
    protected String m_encoding;
    protected File m_tempDir;
    protected SingleSignon m_singleSignon;
    protected boolean m_servletReloading;
    protected WebContainer m_webContainer;
    protected LogChannel m_channel;

    
    
    private void initMembers() {
        m_localeEncodingMappings = new Vector();
        m_protocolPropertyAdapters = new Vector();
        m_webContainer = new WebContainer();
        m_accessProviderName = null;
        m_servletReloading = false;
    }//end initMembers()
    
    
    /**
     * Constructor.
     * 
     * @param configuration a <code>Configuration</code> value
     * @param channel log channel that logs information outside
     * of the Configuration
     * @throws ServletContainerConfigurationException if a problem
     * arises while loading the configuration data.
     */
    public ServletContainerConfigurationImpl
        (Configuration configuration, LogChannel channel) 
        throws ServletContainerConfigurationException {
        //this happening indicates a NULL from the caller
        if (configuration == null) 
            throw new LocalizedIllegalArgumentException(CLASS,
                                                        MESSAGE_NULL_CONFIGURATION);
        m_configuration = configuration;
        // The channel is set before loading because the load steps log through m_channel. A null
        // channel fails on the first log call in loadWebContainerMembers.
        setLogChannel(channel);
        // This must run before init, which appends to both vectors. It also supplies a blank
        // WebContainer, which loadContainerRuntime replaces with the parsed one.
        initMembers();

        try {
            init(m_configuration.getDocument());
        }catch (ConfigurationException ce) {
            throw new ServletContainerConfigurationException(CLASS, 
                                                             MESSAGE_EXCEPTION_LOAD,
                                                             ce);
        }
        
        //load members from the web container
        loadWebContainerMembers();

    }//end constructor
    
    
    
    /**
     * Called only after init, because these three steps read m_webContainer. That field holds
     * parsed settings only once loadContainerRuntime has set it.
     */
    protected void loadWebContainerMembers () {
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS,
                      MESSAGE_LOADING_DEFAULT_WEB_CONTAINER);
        
        initTemporaryDirectory();
        initInputCharacterEncoding();
        initServletReloading();
        
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS,
                      MESSAGE_FINISHED_LOADING_DEFAULT_WEB_CONTAINER);
        
    }//end loadWebContainerMembers()
    
    
    
    /**
     * Loads the descriptors and the container runtime
     * information from the configuration document.
     *
     * @param document a <code>Document</code> value
     * @exception ServletContainerConfigurationException if an error occurs
     */
    protected void init (Document document)
        throws ServletContainerConfigurationException  {
        // Any failure reaches the caller wrapped in a new exception keyed MESSAGE_EXCEPTION_LOAD,
        // including a ServletContainerConfigurationException raised by loadContainerRuntime.
        // Descriptors are read first, so a descriptor failure stops loading before the root
        // element is checked.
        try {
            init(new Descriptors(document));
            loadContainerRuntime(document);

        }catch (final Throwable t) {
            throw new ServletContainerConfigurationException(CLASS,
                                                             MESSAGE_EXCEPTION_LOAD,
                                                             t);
        }
        
    }//end init()
    
    
    
    /**
     * Checks the <code>Descriptors</code> object returning
     * information about items maintained by this class.
     * 
     * @param descriptors a <code>Descriptors</code> value
     * @exception ServletContainerConfigurationException if an error occurs
     */
    protected void init (Descriptors descriptors) 
        throws ServletContainerConfigurationException {
        //for each of the subclasses of the descriptors
        //call the appropriate init method
        initProtocolPropertyAdapters(descriptors.protocolPropertyAdapterDescriptors());
        initLocaleEncodingMappings(descriptors.localeEncodingMappings());
        initAccessProviderName(descriptors.getAccessProviderDescriptor());
        
    }//end init()
    
    
    
    /**
     * Parses the document and stores the container runtime information.
     * 
     * @param document a <code>Document</code> value
     * @exception ServletContainerConfigurationException if an error occurs
     */
    protected void loadContainerRuntime (Document document)
        throws ServletContainerConfigurationException {
        try {
            Element root = document.getDocumentElement();
            
            // The root must be servlet-service, and container-runtime and its web-container child
            // must both exist. Each missing level stops loading with its own message.
            if (!root.getTagName().equals("servlet-service")) 
                throw new ServletContainerConfigurationException
                    (CLASS, MESSAGE_INVALID_ROOT,
                     "container-runtime", root.getTagName());
            
            Element element = DomUtils.getFirstChildElementByTagName(root, "container-runtime");

            if (element == null) 
                throw new ServletContainerConfigurationException
                    (CLASS, MESSAGE_MISSING_ELEMENT,
                     "servlet-service", "container-runtime");
            
            Element webContainer = DomUtils.getFirstChildElementByTagName(element, TAG_WEB_CONTAINER);

            if (webContainer == null)
                throw new ServletContainerConfigurationException
                    (CLASS, MESSAGE_MISSING_ELEMENT,
                     "container-runtime", TAG_WEB_CONTAINER);
            
            setWebContainer(new WebContainer(webContainer));
            
            //here is where we assign behaviors for some of the 
            //easier tags
            element = DomUtils.getFirstChildElementByTagName(element, TAG_SINGLE_SIGNON);
            
            // single-sign-on is looked up under container-runtime, not under web-container,
            // because element still points at container-runtime here. When it is absent, a
            // disabled SingleSignon is stored, so isSingleSignOn never sees a null after
            // construction succeeds.
            if (element != null) setSingleSignon(new SingleSignon(element));
            else setSingleSignon(new SingleSignon(false));
            
        }catch (final Throwable t) {
            
            // Exceptions raised by this method pass through unchanged, so their specific message
            // survives here. Anything else, such as a failure on a document with no root element,
            // is wrapped.
            if (t instanceof ServletContainerConfigurationException)
                throw (ServletContainerConfigurationException)t;
            
            throw new ServletContainerConfigurationException(CLASS,
                                                             MESSAGE_EXCEPTION_LOAD,
                                                             t);
        }

    }//end loadContainerRuntime()

    
    
    private void setLogChannel (LogChannel channel) {
        
        m_channel = channel;
    
    }//end setLogChannel()
    
    
    
    private void setSingleSignon (SingleSignon singleSignon) {
        
        m_singleSignon = singleSignon;
    
    }//end setSingleSignon()
    

    
    /**
     * Sets the <code>WebContainer</code> holding the settings
     * of the web-container element.
     * 
     * @param webMembers a <code>WebContainer</code> value
     */
    protected void setWebContainer (WebContainer webMembers) {
        
        m_webContainer = webMembers;
    
    }//end setWebContainer()
    
    
    
    /** 
     * Builds the default temporary directory on the fly by
     * pulling the current value of the <code>java.io.tmpdir</code>
     * property from the system.
     * 
     * @return a <code>File</code> value
     */
    protected File getDefaultTempDir () {
        
        // The property is read on each call, so a later change to java.io.tmpdir affects this
        // method but not m_tempDir, which is fixed at construction.
        return new File(System.getProperty("java.io.tmpdir"));
        
    }//end getDefaultTempDir()

    

    protected void initProtocolPropertyAdapters (Enumeration protocolPropertyAdapters)
        throws ServletContainerConfigurationException {

        while (protocolPropertyAdapters.hasMoreElements()) {
            // Descriptors are kept in enumeration order. The lookups return the first one for a
            // protocol, so this order decides which duplicate wins.
            m_protocolPropertyAdapters.add(protocolPropertyAdapters.nextElement());
            
        }
        
    }//end initProtocolPropertyAdapters()

    
    
    protected void initLocaleEncodingMappings (Enumeration localeEncodingMappings) {
        while (localeEncodingMappings.hasMoreElements()) {
            // The cast makes a wrong element type fail here, during loading, where init(Document)
            // wraps the ClassCastException. Protocol adapters are stored uncast and are cast only
            // when looked up.
            m_localeEncodingMappings.add((LocaleEncodingMapping)localeEncodingMappings.nextElement());
            
        }
        
    }//end initLocaleEncodingMappings()
    
    
    
    protected void initAccessProviderName (AccessProviderDescriptor descriptor) {
        // Without an access provider descriptor, the name stays null as set by initMembers, so
        // getAccessProviderName can return null.
        if (descriptor != null) {
            m_accessProviderName = descriptor.getName();
            
        }
        
    }//end initAccessProviderName()
    
    
    
    /**
     * Returns the <code>String</code> name of the
     * runtime container access provider element.
     * 
     * @return a <code>String</code> value
     */
    public String getAccessProviderName () {
        
        return m_accessProviderName;
           
    }//end getAccessProviderName()
    
    
    /**
     * Returns an <code>Enumeration</code> consisting of
     * <code>LocaleEncodingMapping</code> elements.
     * 
     * @return an <code>Enumeration</code> value
     */
    public Enumeration getLocaleEncodingMappings () {
        
        // The enumeration is backed by the vector itself, not by a copy.
        return m_localeEncodingMappings.elements();
        
    }//end getLocaleEncodingMappings()
    
    
    
    /**
     * Returns an <code>Enumeration</code> consisting of
     * <code>ProtocolPropertyAdapterDescriptor</code> elements.
     * 
     * @return an <code>Enumeration</code> value
     */
    public Enumeration getProtocolPropertyAdapterDescriptors () {
        
        return m_protocolPropertyAdapters.elements();
    
    }//end getProtocolPropertyAdapterDescriptors()
   
    
    
    /**
     * Returns true if there is a stored 
     * <code>ProtocolPropertyAdapterDescriptor</code> for
     * the argued <code>protocolName</code>.
     * 
     * @param protocolName a <code>String</code> value
     * @return a <code>boolean</code> value
     */
    public boolean hasProtocolPropertyAdapterDescriptor (String protocolName) {
        ProtocolPropertyAdapterDescriptor propAdapter = null;
        Enumeration theProps = m_protocolPropertyAdapters.elements();
        boolean found = false;
        
        // The search stops at the first descriptor whose protocol equals protocolName. Matching is
        // case-sensitive, and a null protocolName never matches.
        while (theProps.hasMoreElements() && !found) {
            
            propAdapter = (ProtocolPropertyAdapterDescriptor)theProps.nextElement();
            
            if (propAdapter.getProtocol().equals(protocolName)) {
                found = true;
                
            }
            
        }
        
        return found;
    
    }//end hasProtocolPropertyAdapterDescriptor()
   
    
    
    /**
     * Returns the <code>ProtocolPropertyAdapterDescriptor</code>
     * object for <code>protocolName</code> if it exists, or
     * null otherwise.
     * 
     * @param protocolName a <code>String</code> value
     * @return a <code>ProtocolPropertyAdapterDescriptor</code>
     */
    public ProtocolPropertyAdapterDescriptor getProtocolPropertyAdapterDescriptor (String protocolName) {
        ProtocolPropertyAdapterDescriptor propAdapter = null;
        Enumeration theProps = m_protocolPropertyAdapters.elements();
        
        // The first match in loading order is returned; later descriptors for the same protocol
        // are ignored.
        while (theProps.hasMoreElements() && (propAdapter == null)) {
            
            propAdapter = (ProtocolPropertyAdapterDescriptor)theProps.nextElement();
            
            if (!propAdapter.getProtocol().equals(protocolName)) {
                // Resetting to null keeps the loop running, because the loop condition treats a
                // non-null value as found.
                propAdapter = null;
                
            }
            
        }
        
        return propAdapter;
    
    }//end getProtocolPropertyAdapterDescriptor()
   
    
    
    /**
     * Returns true if there is a stored 
     * <code>LocaleEncodingMapping</code> for
     * the argued language and country combination.
     * 
     * @param language a <code>String</code> value
     * @param country a <code>String</code> value
     * @return a <code>boolean</code> value
     */    
    public boolean hasLocaleEncodingMapping (String language, String country) {
        boolean found = false;
        LocaleEncodingMapping mapping = null;
        Enumeration mappings = m_localeEncodingMappings.elements();
        boolean languageMatches;
        boolean countryMatches;
        
        while (mappings.hasMoreElements() && !found) {
            languageMatches = false;
            countryMatches = false;
            mapping = (LocaleEncodingMapping)mappings.nextElement();
            
            // A null argument matches only a mapping whose field is also null, and a non-null
            // argument never matches a null field. For example, ("en", null) matches a mapping
            // with language "en" and no country, but not one with country "US". Comparison is
            // case-sensitive.
            if (language == null) languageMatches = (mapping.getLanguage() == null) ? true : false;
            else {
                if (mapping.getLanguage() != null) {
                    languageMatches = (mapping.getLanguage().equals(language)) ? true : false;
                    
                }
                
            } 
            
            if (country == null) countryMatches = (mapping.getCountry() == null) ? true : false;
            else {
                if (mapping.getCountry() != null) {
                    countryMatches = (mapping.getCountry().equals(country)) ? true : false;
                    
                }
                
            }
            
            // The loop stops at the first mapping whose language and country both match.
            found = (languageMatches && countryMatches);
            
        }
        
        return found;
    
    }//end hasLocaleEncodingMapping()
    
    
    
    /**
     * Returns the <code>LocaleEncodingMapping</code> for
     * the argued language and country combination if such
     * data has been stored, or null if not.
     * 
     * @param language a <code>String</code> value
     * @param country a <code>String</code> value
     * @return a <code>LocaleEncodingMapping</code> value
     */
    public LocaleEncodingMapping getLocaleEncodingMapping (String language, String country) {
        LocaleEncodingMapping mapping = null;
        Enumeration mappings = m_localeEncodingMappings.elements();
        boolean languageMatches;
        boolean countryMatches;
        
        while (mappings.hasMoreElements() && (mapping == null)) {
            languageMatches = false;
            countryMatches = false;
            mapping = (LocaleEncodingMapping)mappings.nextElement();
            
            // The matching rules are the same as in hasLocaleEncodingMapping. The first match in
            // loading order is returned, so later duplicates are never reached.
            if (language == null) languageMatches = (mapping.getLanguage() == null) ? true : false;
            else {
                if (mapping.getLanguage() != null) {
                    languageMatches = (mapping.getLanguage().equals(language)) ? true : false;
                    
                }
                
            } 
            
            if (country == null) countryMatches = (mapping.getCountry() == null) ? true : false;
            else {
                if (mapping.getCountry() != null) {
                    countryMatches = (mapping.getCountry().equals(country)) ? true : false;
                    
                }
                
            }
            
            // Clearing mapping keeps the loop going, because the loop treats a non-null mapping as
            // a match.
            if (!(countryMatches && languageMatches)) mapping = null;
            
        }
        
        return mapping;
    
    }//end getLocaleEncodingMapping()   
    
    
    /**
     * Returns whether this servlet container supports single
     * sign on across a particular set of servlets.
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isSingleSignOn () {
        
        return m_singleSignon.getEnabled();
        
    }//end isSingleSignOn()

    

    /**
     * Returns an <code>Enumeration</code> of
     * <code>ServletDescriptor</code> objects
     * representing those servlets registered for
     * this particular servlet container.
     * 
     * @return an <code>Enumeration</code> value
     */
    public Enumeration getServletDescriptors () {
        
        return m_webContainer.getServletDescriptors().getServletDescriptors();
        
    }//end getServletDescriptors()
    
    
    
    /**
     * Returns an <code>Enumeration</code> of <code>ServletMapping</code>
     * objects representing the <ul>servlet-name pattern</ul> 
     * mappings for this servlet container.
     * @return an <code>Enumeration</code> value
     */
    public Enumeration getServletMappings () {
        
        return m_webContainer.getServletMappings().getServletMappings();
        
    }//end getServletMappings()

    

    /**
     * Returns the default character encoding to use
     * when data is read on this servlet container.
     * <b>Can be null</b>.  Should be used carefully 
     * because this information may be ignored.
     * 
     * @return a <code>String</code> value
     */
    public String getInputCharacterEncoding () {
        
        return m_encoding;
    
    }//end getInputCharacterEncoding()
    
    
    
    /**
     * Returns the directory to use for servlet 
     * container storage.
     * 
     * @return a <code>File</code> object
     */
    public File getTemporaryDirectory () {
        
        return m_tempDir;
    
    }//end getTemporaryDirectory()
    
    
    
    /**
     * Returns true if this servlet container supports
     * reloading of loaded servlets.
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isServletReloading () {
        
        return m_servletReloading;
    
    }//end isServletReloading()

    
    
    /**
     * Any method hitting the temporary directory 
     * member should have gone through this method call.
     */
    protected void initTemporaryDirectory () {
        File temporary = null;
        String tmpDirectory =
            m_webContainer.getTemporaryDirectory().getTempDirectory();

        if (tmpDirectory != null) {
            
            //check validity
            temporary = new File(tmpDirectory);
            // The configured path is checked once, at construction. A path that is missing or is
            // not a directory falls back to java.io.tmpdir, and the log records both the fallback
            // and the rejected path.
            if (temporary.exists() && temporary.isDirectory()) {
                m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_SET_TEMP, 
                              tmpDirectory);

            }else {
                temporary = getDefaultTempDir();
                m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 
                              MESSAGE_INVALID_TEMP,
                              temporary.getAbsolutePath(), tmpDirectory);
            }
            
        }else {
            
            // With no configured directory, the log names the configuration URL so the missing
            // setting can be traced.
            temporary = getDefaultTempDir();
            m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 
                          MESSAGE_MISSING_TEMP,
                          temporary.getAbsolutePath(), getConfigurationLocation());
            
        }
        
        m_tempDir = temporary;
        
    }//end initTemporaryDirectory()

    
    
    /**
     * Any method hitting the input character encoding 
     * should have gone through this method call.
     */
    protected void initInputCharacterEncoding () {
        String encoding = 
            m_webContainer.getInputCharacterEncoding().getEncoding();
        
        // An empty string is treated the same as no value, so getInputCharacterEncoding returns
        // null for both.
        if ((encoding == null) || (encoding.equals(""))) {
            encoding = null;
            // encoding is already null at this point, so the logged value is always null.
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 
                          MESSAGE_DEFAULTING_ENCODING,
                          encoding, getConfigurationLocation());
            
        }else {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 
                          MESSAGE_SET_ENCODING, encoding);
            
        }
        
        m_encoding = encoding;
    
    }//end initInputCharacterEncoding()
    
    
    
    /**
     * Any method retrieving servlet reloading information
     * should have gone through this method call.
     */
    protected void initServletReloading () {
        
        // A missing servlet-reloading element means reloading is off.
        if (m_webContainer.getServletReloading() != null) 
            m_servletReloading = 
                m_webContainer.getServletReloading().isEnabled();
        else m_servletReloading = false;
            
    }//end initServletReloading()

    
    
    /**
     * Returns a URL object to the location of the configuration data.
     * 
     * @return URL value
     */
    public URL getConfigurationLocation () {
        
        return m_configuration.getURL();
    
    }//end getConfigurationLocation()
    
    
    
}//end ServletContainerConfigurationImpl
