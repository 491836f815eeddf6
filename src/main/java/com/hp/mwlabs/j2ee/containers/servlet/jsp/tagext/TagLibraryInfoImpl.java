/*
 * Builds an in-memory model of a JSP tag library descriptor by parsing a TLD XML document,
 * checking it, and exposing the result through the TagLibraryInfo API. The constructor calls
 * parseTLD, which reads the document through a "tld:" URL and takes its element-name set from
 * TLDConstants. It reads jsp-version first, then walks the root's children and hands validator,
 * listener and tag elements to the process methods. processTag in turn calls processAttribute and
 * processVariable, each of which appends to a list its caller owns, and every leaf value is read
 * through processElementText, which enforces presence and single occurrence. Tag, TEI and
 * validator classes are loaded through getClassLoader and type-checked before they are accepted,
 * and once parsing ends the getters return the stored fields.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspContainerRuntimeEnvironment;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Every field is filled by parseTLD inside the constructor, and any parse or validation failure
 * leaves the constructor with an exception, so a caller never receives a half-filled instance.
 */
public final class TagLibraryInfoImpl extends TagLibraryInfo {
    
    /**
     * The fully qualified name of this class.
     */
    public static final String CLASS = TagLibraryInfoImpl.class.getName();
    
    // Message key constants 
    private static final String MESSAGE_INVALID_TYPE = "invalidType";
    private static final String MESSAGE_INVALID_ELEMENT = "invalidElement";
    private static final String MESSAGE_MISSING_PCDATA = "missingPCDATA";
    private static final String MESSAGE_MULTIPLE_ELEMENTS = "multipleElements";
    private static final String MESSAGE_MISSING_ELEMENT = "missingElement";
    private static final String MESSAGE_NO_LOAD = "noLoad";
    private static final String MESSAGE_NOT_EXTEND = "notExtend";
    private static final String MESSAGE_NOT_IMPLEMENT = "notImplement";
    private static final String MESSAGE_NO_INSTANTIATE = "noInstantiate";
    private static final String MESSAGE_DUPLICATE_INIT = "duplicateInit";
    private static final String MESSAGE_INVALID_BODY = "invalidBody";
    private static final String MESSAGE_DUPLICATE_TAG = "duplicateTag";
    private static final String MESSAGE_INVALID_REQUIRED_VALUE = "invalidRequiredValue";
    private static final String MESSAGE_INVALID_RT_VALUE = "invalidRtValue";
    private static final String MESSAGE_RT_TYPE_MISMATCH = "rtTypeMismatch";
    private static final String MESSAGE_DUPLICATE_ATTRIBUTE = "duplicateAttribute";
    /**
     * Used when a variable element has neither name-given nor name-from-attribute;
     * MESSAGE_REDUNDANT_VARIABLE_NAME covers the opposite case where both are present.
     */
    private static final String MESSAGE_MISSING_ELEMENT_XOR = "missingElementXor";
    private static final String MESSAGE_REDUNDANT_VARIABLE_NAME = "redundantVariableName";
    private static final String MESSAGE_DUPLICATE_VARIABLE = "duplicateVariable";
    private static final String MESSAGE_DUPLICATE_VARIABLE_FROM_ATTRIBUTE = "duplicateVariableFromAttr";
    
    /**
     * Kept beside the value handed to the superclass constructor; toString reads the prefix and
     * uri back through getPrefixString and getURI instead of these fields.
     */
    private String m_prefix;
    
    private String m_uri;
    
    private String m_tagLibraryVersion;
    
    private String m_jspVersion;
    
    private String m_shortName;
    
    /**
     * Text of the taglib's uri element, which is optional, so this stays null when the element is
     * absent.
     */
    private String m_reliableURN;
    
    private String m_displayName;
    
    private String m_smallIcon;
    
    private String m_largeIcon;
    
    private String m_description;
    
    /**
     * Loaded and confirmed to be a TagLibraryValidator subtype during parsing; null when the TLD
     * has no validator element. Instances are created only later, in getTagLibraryValidator.
     */
    private Class m_validatorClass;
    
    /**
     * Listener class names as Strings, in document order; they are neither loaded nor type-checked
     * here.
     */
    private ArrayList m_listeners;
    
    /**
     * Stays null unless the validator had at least one init-param, which lets
     * getTagLibraryValidator skip setInitParameters.
     */
    private HashMap m_validatorInitParameters;
    
    /**
     * Null until parseTLD succeeds; after that it holds at least one TagInfo, with unique tag
     * names, in document order.
     */
    private TagInfo[] m_tags;
    
    /**
     * Supplies every element name and default value that parsing compares against, so it must be
     * set before any element is examined.
     */
    private TLDConstants m_TLDConstants;
    
    
    /**
     * Constructs the tag library info object from a URI to the TLD file and
     * prefix string
     * 
     * @param prefix
     *            The prefix string defined for the URI in the .jsp file
     * @param uri
     *            The URI for the TLD
     */
    public TagLibraryInfoImpl(String prefix, String uri, JspContainerRuntimeEnvironment jspContainerRuntimeEnvironment)
        throws MalformedURLException, ParserConfigurationException, IOException, SAXException,
               IllegalArgumentException
    {
        super(prefix, uri);
        m_prefix = prefix;
        m_uri = uri;
        m_tagLibraryVersion = null;
        m_jspVersion = null;
        m_shortName = null;
        m_reliableURN = null;
        m_displayName = null;
        m_smallIcon = null;
        m_largeIcon = null;
        m_description = null;
        m_validatorClass = null;
        m_validatorInitParameters = null;
        m_tags = null;
        // Created before parsing because processListener appends to this list while parseTLD runs.
        m_listeners = new ArrayList();
        // Parsing happens inside the constructor, so every parser, I/O and validation exception
        // propagates straight to whoever constructs the object.
        parseTLD(uri, jspContainerRuntimeEnvironment);
    }

    
    /**
     * Parses the TLD document, and creates the objects needed.
     * 
     * @param uri
     *            The URI to the TLD document to parse
     */
    protected final void parseTLD(String uri, JspContainerRuntimeEnvironment jspContainerRuntimeEnvironment)
        throws MalformedURLException, ParserConfigurationException, IOException, SAXException 
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Allow Java encoding names in the XML declaration
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/allow-java-encodings", new Boolean(true));
        // Create a document builder to parse the TLD
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The entity resolver is optional; without one the parser resolves external entities such
        // as a DTD reference in its own default way.
        if ( jspContainerRuntimeEnvironment != null && jspContainerRuntimeEnvironment.getEntityResolver() != null )
        {
            documentBuilder.setEntityResolver(jspContainerRuntimeEnvironment.getEntityResolver());
        }
        // Parse the Document
        java.io.InputStream stream = new URL("tld:" + uri).openStream();
        Document document;
        try
        {
            document = documentBuilder.parse(stream);
        }
        finally
        {
            stream.close();
        }
        Element rootElement = document.getDocumentElement();
        NodeList nodes = rootElement.getChildNodes();
        
        // Create a container for the TLD Constants specific to the JSP specification version
        setTLDConstants(TLDConstants.getTLDConstants(document));

        String type = rootElement.getTagName();
        // The root must be the taglib element; anything else is rejected, reporting both the uri
        // and the root name actually found.
        if ( !type.equals(m_TLDConstants.TAG_TAGLIB) )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_TYPE, uri, type);
        }        
        // We need to find the JSP version first
        Node node;
        Element child;
        // First pass reads only jsp-version, because processTag consults m_jspVersion and a tag
        // element may come before jsp-version in the document. A second jsp-version element is
        // rejected here by processElementText.
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                if ( child.getTagName().equals(m_TLDConstants.TAG_JSP_VERSION) )
                {
                    m_jspVersion = processElementText(child, m_jspVersion);
                }
            }
        }
        // An absent jsp-version falls back to the constants' default; the check just below
        // therefore fires only when that default is itself null, so such a TLD must state
        // jsp-version explicitly.
        if (m_jspVersion == null) {
            m_jspVersion = m_TLDConstants.DEFAULT_VALUE_TAG_JSP_VERSION;
        }
        if ( m_jspVersion == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_JSP_VERSION,
                    m_TLDConstants.TAG_TAGLIB);
        }
        // Setup tags
        ArrayList tagInfoArray = new ArrayList();
        // Second pass over the same children; tags are appended in document order, which is the
        // order getTags later returns them in.
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_TLIB_VERSION) )
                {
                    m_tagLibraryVersion = processElementText(child, m_tagLibraryVersion);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_JSP_VERSION) )
                {
                    // This was already handled above
                }
                else if ( elementName.equals(m_TLDConstants.TAG_SHORT_NAME) )
                {
                    m_shortName = processElementText(child, m_shortName);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_URI) )
                {
                    // Optional elements pass required=false, so an empty element is accepted and
                    // yields an empty string or null instead of an error.
                    m_reliableURN = processElementText(child, m_reliableURN, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DISPLAY_NAME) )
                {
                    m_displayName = processElementText(child, m_displayName, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_SMALL_ICON) )
                {
                    m_smallIcon = processElementText(child, m_smallIcon, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_LARGE_ICON) )
                {
                    m_largeIcon = processElementText(child, m_largeIcon, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DESCRIPTION) )
                {
                    m_description = processElementText(child, m_description, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_VALIDATOR) )
                {
                    processValidator(child);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_LISTENER) )
                {
                    processListener(child);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_TAG) )
                {
                    processTag(child, tagInfoArray);
                }
                else
                {
                    // Unknown child elements of taglib are an error rather than being skipped.
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName,
                            m_TLDConstants.TAG_TAGLIB);
                }
            }
        }
        // Both checks run after the full pass, so element order does not matter; when both are
        // missing, tlib-version is the one reported.
        if ( m_tagLibraryVersion == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_TLIB_VERSION,
                    m_TLDConstants.TAG_TAGLIB);
        }
        else if ( tagInfoArray.size() <= 0 )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_TAG,
                    m_TLDConstants.TAG_TAGLIB);
        }
        else
        {
            // Create tags
            m_tags = new TagInfo[tagInfoArray.size()];
            for ( int i = 0; i < m_tags.length; i++ )
            {
                m_tags[i] = (TagInfo)tagInfoArray.get(i);
            }
        }
    }


    /**
     * Processes a validator element and any sub elements it may have. The
     * information is stored in the appropriate member variable.
     * 
     * @param element
     */
    protected final void processValidator(Element element)
    {
        // Init-params are gathered into a local map and stored only after the validator class has
        // been loaded and type-checked.
        String validatorClassName = null;
        HashMap initParameters = new HashMap();
        NodeList nodes = element.getChildNodes();
        Node node;
        Element child;
        // description children are ignored; any other child besides validator-class and init-param
        // is rejected.
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_VALIDATOR_CLASS) )
                {
                    validatorClassName = processElementText(child, validatorClassName);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_INIT_PARAM) )
                {
                    processInitParam(child, initParameters);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DESCRIPTION) )
                {
                    // Do nothing for this
                }
                else
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName,
                            m_TLDConstants.TAG_VALIDATOR);
                }
            }
        }
        // Make sure we have everything
        if ( validatorClassName == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                    m_TLDConstants.TAG_VALIDATOR_CLASS, m_TLDConstants.TAG_VALIDATOR);
        }

        // Just to be safe, make sure the class is okay
        Class testClass = null;
        try
        {
            // initialize=true runs the class's static initializers now; any Throwable, including
            // linkage errors, is turned into MESSAGE_NO_LOAD carrying just the class name.
            testClass = (Class.forName(validatorClassName, true, getClassLoader()));
        }
        catch (Throwable t)
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_LOAD, validatorClassName);
        }
        
        // The class must be TagLibraryValidator itself or a subclass of it; merely loading is not
        // enough.
        if ( !TagLibraryValidator.class.isAssignableFrom(testClass) )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_EXTEND, validatorClassName,
                    TagLibraryValidator.class.getName());
        }
        // Good Class, use it then
        m_validatorClass = testClass;

        // Make sure initParameters exist
        if ( initParameters.size() > 0 )
        {
            // Then add it
            m_validatorInitParameters = initParameters;
        }
    }


    /**
     * Processes a tag library listener element
     * 
     * @param element
     */
    protected final void processListener(Element element)
    {
        // Exactly one non-empty listener-class is required, since a second one is rejected by
        // processElementText and none at all throws below.
        String listenerClassName = null;
        NodeList nodes = element.getChildNodes();
        Node node;
        Element child;
        // Unlike validator and init-param, this loop has no description branch, so a description
        // child of listener is rejected as an invalid element.
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_LISTENER_CLASS) )
                {
                    listenerClassName = processElementText(child, listenerClassName);
                }
                else
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName,
                            m_TLDConstants.TAG_LISTENER);
                }
            }
        }
        // Make sure we have everything
        if ( listenerClassName != null )
        {
            m_listeners.add(listenerClassName);
        }
        else
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                    m_TLDConstants.TAG_LISTENER_CLASS, m_TLDConstants.TAG_LISTENER);
        }
    }


    /**
     * Processes an init-param element
     * 
     * @param element
     * @param initParams
     */
    protected final void processInitParam(Element element, HashMap initParams)
    {
        // Both param-name and param-value are required and must be non-empty, while description is
        // accepted and ignored.
        String name = null;
        String value = null;
        NodeList nodes = element.getChildNodes();
        Node node;
        Element child;
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_PARAM_NAME) )
                {
                    name = processElementText(child, name);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_PARAM_VALUE) )
                {
                    value = processElementText(child, value);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DESCRIPTION) )
                {
                    // Do nothing for this
                }
                else
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName,
                            m_TLDConstants.TAG_INIT_PARAM);
                }
            }
        }
        // Make sure we have everything
        if ( name == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_PARAM_NAME,
                    m_TLDConstants.TAG_INIT_PARAM);
        }
        else if ( value == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_PARAM_VALUE,
                    m_TLDConstants.TAG_INIT_PARAM);
        }
        else
        {
            // Check for duplicate entries
            if ( initParams.containsKey(name) )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_INIT, name);
            }
            initParams.put(name, value);
        }
    }


    /**
     * Processes a tag element and each tag element element
     * 
     * @param element
     * @param tagInfoArray
     */
    protected final void processTag(Element element, ArrayList tagInfoArray)
    {
        // Each local collects one child element's value; attributes and variables are appended by
        // helper methods into the two lists in document order.
        String name = null;
        String tagClassName = null;
        String teiClassName = null;
        String bodyContent = null;
        String displayName = null;
        String smallIcon = null;
        String largeIcon = null;
        String infoString = null;
        TagExtraInfo tagExtraInfo = null;
        TagAttributeInfo[] tagAttributes = null;
        TagVariableInfo[] tagVariables = null;
        ArrayList tagVariablesArray = new ArrayList();
        ArrayList tagAttributeArray = new ArrayList();
        NodeList nodes = element.getChildNodes();
        Node node;
        Element child;
        TagInfo tagInfo;
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_NAME) )
                {
                    name = processElementText(child, name);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_TAG_CLASS) )
                {
                    tagClassName = processElementText(child, tagClassName);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_TEI_CLASS) )
                {
                    teiClassName = processElementText(child, teiClassName, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_BODY_CONTENT) )
                {
                    bodyContent = processElementText(child, bodyContent, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DISPLAY_NAME) )
                {
                    // display-name, small-icon, large-icon and variable are accepted only when
                    // m_jspVersion is exactly the string "1.2"; for any other version they are
                    // rejected. This is why parseTLD reads jsp-version in a separate first pass.
                    if ( !m_jspVersion.equals("1.2") )
                    {
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT,
                                m_TLDConstants.TAG_DISPLAY_NAME, m_TLDConstants.TAG_TAG);
                    }
                    displayName = processElementText(child, displayName, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_SMALL_ICON) )
                {
                    if ( !m_jspVersion.equals("1.2") )
                    {
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT,
                                m_TLDConstants.TAG_SMALL_ICON, m_TLDConstants.TAG_TAG);
                    }
                    smallIcon = processElementText(child, smallIcon, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_LARGE_ICON) )
                {
                    if ( !m_jspVersion.equals("1.2") )
                    {
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT,
                                m_TLDConstants.TAG_LARGE_ICON, m_TLDConstants.TAG_TAG);
                    }
                    largeIcon = processElementText(child, largeIcon, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DESCRIPTION) )
                {
                    // The tag's description becomes the TagInfo info string.
                    infoString = processElementText(child, infoString, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_VARIABLE) )
                {
                    if ( !m_jspVersion.equals("1.2") )
                    {
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT,
                                m_TLDConstants.TAG_VARIABLE, m_TLDConstants.TAG_TAG);
                    }
                    processVariable(child, tagVariablesArray);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_ATTRIBUTE) )
                {
                    processAttribute(child, tagAttributeArray);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_EXAMPLE) )
                {
                    // JSP 1.2 allows an example; TagInfo has no place for it.
                }
                else
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName,
                            m_TLDConstants.TAG_TAG);
                }
            }
        }

        // Ensure we have the data we need
        if ( name == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_NAME,
                    m_TLDConstants.TAG_TAG);
        }
        if ( tagClassName == null )
        {
            // Bad tld, no tag class
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_TAG_CLASS,
                    m_TLDConstants.TAG_TAG);
        }

        // Might as well load the class to make sure we can
        Class tagClass = null;
        try
        {
            // The tag class is loaded and initialized now to fail early; only its name is passed
            // on to TagInfo, and the Class object is dropped.
            tagClass = Class.forName(tagClassName, true, getClassLoader());
        }
        catch (Throwable t)
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_LOAD, tagClassName);
        }
        
        // The class must implement Tag, directly or through a superclass or interface.
        if ( !Tag.class.isAssignableFrom(tagClass) )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_IMPLEMENT, tagClassName,
                    Tag.class.getName());
        }
        
        // tei-class is optional; when present it is loaded, checked to extend TagExtraInfo and
        // instantiated once through its no-argument constructor, and that single instance goes
        // into the TagInfo.
        if ( teiClassName != null )
        {
            Class teiClass = null;
            try
            {
                teiClass = Class.forName(teiClassName, true, getClassLoader());
            }
            catch (Throwable t)
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_LOAD, teiClassName);
            }

            if ( !TagExtraInfo.class.isAssignableFrom(teiClass) )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_EXTEND, teiClassName,
                        TagExtraInfo.class.getName());
            }
            // Then create TagExtraInfo
            try
            {
                tagExtraInfo = (TagExtraInfo)teiClass.newInstance();
            }
            catch (Throwable t)
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_INSTANTIATE, teiClassName);
            }
        }


        // body-content falls back to the constants' default and is then matched
        // case-insensitively, so "jsp" passes and is stored as written, while "scriptless" throws
        // MESSAGE_INVALID_BODY.
        if ( bodyContent == null )
        {
            bodyContent = m_TLDConstants.DEFAULT_VALUE_TAG_BODY_CONTENT;
        }
        if ( !bodyContent.equalsIgnoreCase("EMPTY") && !bodyContent.equalsIgnoreCase("JSP")
                && !bodyContent.equalsIgnoreCase("TAGDEPENDENT") )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_BODY, bodyContent);
        }

        // Make sure the tag doesn't already exist
        for ( int i = 0; i < tagInfoArray.size(); i++ )
        {
            if ( name.equals(((TagInfo)tagInfoArray.get(i)).getTagName()) )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_TAG, name);
            }
        }

        // Let's create attributes
        if ( tagAttributeArray.size() > 0 )
        {
            tagAttributes = new TagAttributeInfo[tagAttributeArray.size()];
            for ( int i = 0; i < tagAttributes.length; i++ )
            {
                tagAttributes[i] = (TagAttributeInfo)tagAttributeArray.get(i);
            }
        }

        // Let's create variables
        if ( tagVariablesArray.size() > 0 )
        {
            tagVariables = new TagVariableInfo[tagVariablesArray.size()];
            for ( int i = 0; i < tagVariables.length; i++ )
            {
                tagVariables[i] = (TagVariableInfo)tagVariablesArray.get(i);
            }
        }

        // Only version "1.2" uses the longer TagInfo constructor carrying display name, icons and
        // variables; for other versions those elements were rejected above, so nothing is lost.
        if ( m_jspVersion.equals("1.2") )
        {
            tagInfo = new TagInfo(name, tagClassName, bodyContent, infoString, this, tagExtraInfo, tagAttributes,
                    displayName, smallIcon, largeIcon, tagVariables);
        }
        else
        {
            tagInfo = new TagInfo(name, tagClassName, bodyContent, infoString, this, tagExtraInfo, tagAttributes);
        }
        // Appended only after every check has passed, so a tag that fails never reaches the list.
        tagInfoArray.add(tagInfo);
    }


    /**
     * Processes a variable element
     * 
     * @param element
     * @param variables
     */
    protected final void processVariable(Element element, ArrayList variables)
    {
        // description is accepted and discarded; every other unknown child is rejected.
        String nameGiven = null;
        String nameFromAttribute = null;
        String variableClassName = null;
        String declare = null;
        String scope = null;
        NodeList nodes = element.getChildNodes();
        Node node;
        Element child;
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_NAME_GIVEN) )
                {
                    nameGiven = processElementText(child, nameGiven);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_NAME_FROM_ATTRIBUTE) )
                {
                    nameFromAttribute = processElementText(child, nameFromAttribute);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_VARIABLE_CLASS) )
                {
                    variableClassName = processElementText(child, variableClassName, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DECLARE) )
                {
                    declare = processElementText(child, declare, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_SCOPE) )
                {
                    scope = processElementText(child, scope, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DESCRIPTION) )
                {
                    // JSP 1.2 allows a description; TagVariableInfo has no place for it.
                }
                else
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName, m_TLDConstants.TAG_VARIABLE);
                }
            }
        }


        // Together with the check further down, this requires exactly one of name-given and
        // name-from-attribute: none throws here, both throw below.
        if ( nameGiven == null && nameFromAttribute == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT_XOR,
                    m_TLDConstants.TAG_NAME_GIVEN, m_TLDConstants.TAG_NAME_FROM_ATTRIBUTE,
                    m_TLDConstants.TAG_VARIABLE);
        }
        if ( variableClassName == null )
        {
            variableClassName = m_TLDConstants.DEFAULT_VALUE_TAG_VARIABLE_CLASS;
        }
        if ( declare == null )
        {
            declare = m_TLDConstants.DEFAULT_VALUE_TAG_DECLARE;
        }
        // declare accepts true, false, yes or no in any case; invalid text is reported with the
        // same key used for attribute required values.
        if ( !declare.equalsIgnoreCase("true") && !declare.equalsIgnoreCase("false") && !declare.equalsIgnoreCase("yes")
                && !declare.equalsIgnoreCase("no") )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, declare);
        }
        if ( scope == null )
        {
            scope = m_TLDConstants.DEFAULT_VALUE_TAG_SCOPE;
        }
        // Validating scope here means getVariableScope only ever sees NESTED, AT_BEGIN or AT_END
        // on this path and never returns its -1 fallback.
        if ( !scope.equalsIgnoreCase("NESTED") && !scope.equalsIgnoreCase("AT_BEGIN") && !scope.equalsIgnoreCase("AT_END") )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, scope);
        }
        // Check for duplicate values
        TagVariableInfo tagVariableInfo;
        if ( nameGiven != null && nameFromAttribute != null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_REDUNDANT_VARIABLE_NAME,
                    m_TLDConstants.TAG_NAME_GIVEN, m_TLDConstants.TAG_NAME_FROM_ATTRIBUTE,
                    m_TLDConstants.TAG_VARIABLE);
        }
        // Duplicates are compared only within the same kind, so a name-given "x" and a
        // name-from-attribute "x" do not clash. The list belongs to one tag, so different tags may
        // reuse a name.
        for ( int i = 0; i < variables.size(); i++ )
        {
            tagVariableInfo = (TagVariableInfo)variables.get(i);
            if ( tagVariableInfo.getNameGiven() != null && (nameGiven != null && nameGiven.equals(tagVariableInfo.getNameGiven())) )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_VARIABLE, nameGiven);
            }
            else if ( tagVariableInfo.getNameFromAttribute() != null
                    && (nameFromAttribute != null && nameFromAttribute.equals(tagVariableInfo.getNameFromAttribute())) )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_VARIABLE_FROM_ATTRIBUTE,
                        nameFromAttribute);
            }
        }
        // declare becomes a boolean through getBooleanFromValue, so "YES" gives true and "no"
        // gives false.
        variables.add(new TagVariableInfo(nameGiven, nameFromAttribute, variableClassName,
                getBooleanFromValue(declare), getVariableScope(scope)));
    }


    /**
     * Processes an attribute element
     * 
     * @param element
     * @param attributes
     */
    protected final void processAttribute(Element element, ArrayList attributes)
    {
        // description is accepted and ignored; any other unknown child is rejected.
        String name = null;
        String required = null;
        String rtExprValue = null;
        String type = null;
        NodeList nodes = element.getChildNodes();
        Node node;
        Element child;
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            node = nodes.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE )
            {
                child = (Element)node;
                String elementName = child.getTagName();
                if ( elementName.equals(m_TLDConstants.TAG_NAME) )
                {
                    name = processElementText(child, name);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_REQUIRED) )
                {
                    required = processElementText(child, required, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_RTEXPRVALUE) )
                {
                    rtExprValue = processElementText(child, rtExprValue, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_TYPE) )
                {
                    type = processElementText(child, type, false);
                }
                else if ( elementName.equals(m_TLDConstants.TAG_DESCRIPTION) )
                {
                    // Do nothing for this
                }
                else
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, elementName,
                            m_TLDConstants.TAG_ATTRIBUTE);
                }
            }
        }
        // name is mandatory; without it the else branch at the end throws MESSAGE_MISSING_ELEMENT.
        if ( name != null )
        {
            if ( required == null )
            {
                required = m_TLDConstants.DEFAULT_VALUE_TAG_REQUIRED;
            }
            // required accepts true, false, yes or no in any case, and rtexprvalue below follows
            // the same rule.
            if ( !required.equalsIgnoreCase("true") && !required.equalsIgnoreCase("false")
                    && !required.equalsIgnoreCase("yes") && !required.equalsIgnoreCase("no") )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, required);
            }
            if ( rtExprValue == null )
            {
                rtExprValue = m_TLDConstants.DEFAULT_VALUE_TAG_RTEXPRVALUE;
            }
            if ( !rtExprValue.equalsIgnoreCase("true") && !rtExprValue.equalsIgnoreCase("false")
                    && !rtExprValue.equalsIgnoreCase("yes") && !rtExprValue.equalsIgnoreCase("no") )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_RT_VALUE, rtExprValue);
            }
            if ( type == null )
            {
                type = m_TLDConstants.DEFAULT_VALUE_TAG_TYPE;
            }
            // A non run-time attribute must be of type String
            if ( !(!rtExprValue.equalsIgnoreCase("false") && !rtExprValue.equalsIgnoreCase("no"))
                    && !type.equals("java.lang.String") )
            {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_RT_TYPE_MISMATCH, name, rtExprValue, type);
            }
            // Check if the attribute already exists
            for ( int i = 0; i < attributes.size(); i++ )
            {
                if ( name.equals(((TagAttributeInfo)attributes.get(i)).getName()) )
                {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ATTRIBUTE, name);
                }
            }
            // Then add it
            attributes.add(new TagAttributeInfo(name, getBooleanFromValue(required), type,
                    getBooleanFromValue(rtExprValue)));
        }
        else
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_NAME,
                    m_TLDConstants.TAG_ATTRIBUTE);
        }
    }


    /**
     * "true" or "yes" in any case gives true, and every other string gives false; value must be
     * non-null, which holds because callers apply defaults first.
     */
    protected final boolean getBooleanFromValue(String value)
    {
        return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
    }


    /**
     * Processes an element with PCDATA as its child
     * 
     * @param element
     * @param previousValue
     * @return The result
     */
    protected final String processElementText(Element element, String previousValue)
    {
        // Shorthand for a required element, whose empty text is an error.
        return processElementText(element, previousValue, true);
    }


    /**
     * Processes an element with PCDATA as its child
     * 
     * @param element
     * @param previousValue
     * @param required
     * @return The result
     */
    protected final String processElementText(Element element, String previousValue, boolean required)
    {
        String result = getElementText(element);
        // Empty covers no children, whitespace-only text trimmed to "", or a first child that is
        // neither text nor CDATA; this is an error only when required is true.
        if ( (result == null || result.length() == 0) && required )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, element.getTagName());
        }
        // A repeat is detected through previousValue, so two short-name elements "a" and "b" throw
        // here on the second one. Because the required check runs first, an empty second required
        // element is reported as missing PCDATA instead.
        if ( previousValue != null && previousValue.length() > 0 )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MULTIPLE_ELEMENTS, element.getTagName());
        }
        return result;
    }


    /**
     * Retrieves and formats the PCDATA value for an element
     * 
     * @param element
     * @return The trimmed text, or null if the first child is not text
     */
    protected final String getElementText(Element element)
    {
        String value = null;
        if ( element.hasChildNodes() )
        {
            // Merge adjacent text nodes so the first child holds the whole text
            element.normalize();
            // Only the first child is read after normalize merges adjacent text nodes, so "<name>
            // tag1 </name>" gives "tag1". A leading comment makes the result null, and in text
            // followed by CDATA only the text part is read.
            Node text = element.getFirstChild();
            switch ( text.getNodeType() )
            {
                case Node.TEXT_NODE:
                    value = ((Text)text).getData().trim();
                    break;
                case Node.CDATA_SECTION_NODE:
                    value = ((CDATASection)text).getData().trim();
                    break;
                default:
                    break;
            }
        }
        return value;
    }


    /**
     * Gets the proper classloaders for the current thread
     */
    protected final ClassLoader getClassLoader()
    {
        // The thread's context class loader is preferred; if the thread has none, the loader that
        // loaded this class is used.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if ( classLoader == null )
        {
            classLoader = getClass().getClassLoader();
        }
        return classLoader;
    }


    /**
     * Maps NESTED, AT_BEGIN and AT_END, in any case, to the VariableInfo constants; null throws,
     * and any other text returns -1.
     */
    protected final int getVariableScope(String variableScope)
    {
        int result = -1;
        if ( variableScope == null )
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, variableScope);
        }
        else if ( variableScope.equalsIgnoreCase("NESTED") )
        {
            result = VariableInfo.NESTED;
        }
        else if ( variableScope.equalsIgnoreCase("AT_BEGIN") )
        {
            result = VariableInfo.AT_BEGIN;
        }
        else if ( variableScope.equalsIgnoreCase("AT_END") )
        {
            result = VariableInfo.AT_END;
        }
        return result;
    }


    /**
     * Gets the tag library version
     * 
     * @return The tag library version
     */
    public final String getTagLibraryVersion()
    {
        // Value of the mandatory tlib-version element, which is never null after a successful
        // construction.
        return m_tagLibraryVersion;
    }


    /**
     * Get the version of the JSP specification used to query this tag library.
     * 
     * @return The required version of the jsp specification
     */
    public final String getRequiredVersion()
    {
        // Either the jsp-version text or the constants' default, and never null after a successful
        // construction.
        return m_jspVersion;
    }


    /**
     * Gets the value of the URI element
     * 
     * @return The reliable urn element
     */
    public final String getReliableURN()
    {
        // Text of the optional uri element, so it may be null or empty.
        return m_reliableURN;
    }


    /**
     * Get the value of the display-name element, or null if not defined.
     * 
     * @return The value of the display name element
     */
    public final String getDisplayName()
    {
        return m_displayName;
    }


    /**
     * Gets the value of the path of the icon in this tag library if present
     * 
     * @return the value of the path of the icon in this tag library if present
     */
    public final String getSmallIcon()
    {
        return m_smallIcon;
    }


    /**
     * Gets the value of the path of the large icon in this tag library if present
     * 
     * @return the value of the path of the large icon in this tag library if present
     */
    public final String getLargeIcon()
    {
        return m_largeIcon;
    }


    /**
     * Gets the information string
     * 
     * @return This tag library's information string
     */
    public final String getInfoString()
    {
        // Text of the taglib-level description element, or null when the TLD has none.
        return m_description;
    }


    /**
     * Gets the short name defined
     * 
     * @return The short name given for this tag library
     */
    public final String getShortName()
    {
        // Value of short-name, which is null when that element is absent because parseTLD does not
        // require it.
        return m_shortName;
    }


    /**
     * Return a new, initialized tag library validator instance.
     * <P>
     * If there is no validator, return null.
     * 
     * @exception InstantiationException
     *                If the validator class cannot be instantiated.
     * @exception IllegalAccessException
     *                If the zero-argument constructor is not accessible.
     */
    public final TagLibraryValidator getTagLibraryValidator()
        throws InstantiationException, IllegalAccessException
    {
        // Each call builds a fresh validator through the no-argument constructor, and every
        // instance gets the same stored init-parameter map; instantiation exceptions propagate to
        // the caller.
        TagLibraryValidator tagLibraryValidator = null;
        // If no validator, return null
        if ( m_validatorClass != null )
        {
            // Create validator
            tagLibraryValidator = (TagLibraryValidator)m_validatorClass.newInstance();
            // Set initParameters
            if ( m_validatorInitParameters != null )
            {
                tagLibraryValidator.setInitParameters(m_validatorInitParameters);
            }
        }
        return tagLibraryValidator;
    }


    public ArrayList getListenerClasses()
    {
        // Returns the internal list itself, so changes made by a caller alter this object's
        // listeners; entries are class-name Strings.
        return m_listeners;
    }


    /**
     * Gets the tag information object defined for the given tag
     * 
     * @param shortname
     *            The shortname of the tag defined in the URI
     * @return The TagInfo object or null if not found
     */
    public final TagInfo getTag(String shortname)
    {
        // Linear search that stops at the first match; duplicate names were rejected during
        // parsing, so at most one tag can match. A null shortname throws NullPointerException once
        // there are tags to compare.
        TagInfo tagInfo = null;
        if ( m_tags != null )
        {
            // Search the tags for the correct one
            for ( int i = 0; i < m_tags.length && tagInfo == null; i++ )
            {
                if ( shortname.equals(m_tags[i].getTagName()) )
                {
                    tagInfo = m_tags[i];
                }
            }
        }
        return tagInfo;
    }


    /**
     * Gets all tags for this library
     * 
     * @return The TagInfo array
     */
    public final TagInfo[] getTags()
    {
        // Returns the internal array, not a copy, so a caller writing into it changes what getTag
        // finds afterward.
        return m_tags;
    }

    
    /**
     * The class is final, so this protected setter is reachable only from code in the same
     * package; parseTLD calls it before comparing any element names.
     */
    protected void setTLDConstants(TLDConstants tldConstants)
    {
        m_TLDConstants = tldConstants;
    }
    
    
    protected TLDConstants getTLDConstants()
    {
        return m_TLDConstants;
    }
    
    
    public String toString()
    {
        // Includes only the class name, prefix and uri, read back through the superclass getters.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append("[prefix=").append(getPrefixString());
        sb.append(", uri=").append(getURI());
        sb.append("]");
        return sb.toString();
    }
}
