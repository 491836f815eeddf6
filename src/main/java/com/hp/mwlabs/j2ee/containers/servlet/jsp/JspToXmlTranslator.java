/*
 * Translates a JSP page written in standard syntax, together with the pages it statically
 * includes, into a DOM document rooted at jsp:root. translate resets the encodings and calls
 * include. include repeats a whole pass whenever a page directive changes the encoding in use.
 * includeImpl reads one resource through the TranslatorContext. getDocument keeps the resource as
 * parsed if it is already XML with a jsp:root root; otherwise createDocument scans it with a
 * JspSource in appendElements, which hands each comment, directive, scripting element, action and
 * run of template text to an append method, recursing for action bodies and include directives.
 * The include path stack, URL list, taglib map, current page text and encodings are instance state
 * shared by every step of one translation. The static tables fix which attributes each standard
 * tag accepts.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.xml.DomUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance holds the include stack, URL list, taglib map, page text and encodings of the
 * translation in progress. Overlapping calls on the same instance would therefore share and
 * overwrite that state.
 */
public class JspToXmlTranslator {
    /**
     * Passed as the first argument of each TranslatorException raised by the outer class. The
     * nested AttributeMap declares its own CLASS, so attribute validation failures carry that
     * nested class name instead.
     */
    public static final String CLASS =
        JspToXmlTranslator.class.getName();

    /**
     * Message identifiers handed to TranslatorException along with the values that describe each
     * failure. pageEncodingSetAgain and charEncodingSetAgain are written inline in setEncodings
     * rather than declared here.
     */
    private static final String MESSAGE_NULL_PATH = "nullPath";

    private static final String MESSAGE_INVALID_PATH = "invalidPath";

    private static final String MESSAGE_CYCLIC_INCLUDE = "cyclicInclude";

    private static final String MESSAGE_UNSUPPORTED_ENCODING = "unsupportedEncoding";

   private static final String MESSAGE_PAGE_ENCODING_CHANGED = "pageEncodingChanged";

    private static final String MESSAGE_CANT_READ = "cantRead";

    private static final String MESSAGE_BAD_DOC_BUILDER_FACTORY_CONFIG =
        "badDocBuilderFactoryConfig";

    private static final String MESSAGE_BAD_DOC_BUILDER_CONFIG =
        "badDocBuilderConfig";

    private static final String MESSAGE_NO_PARSE = "noParse";

    private static final String MESSAGE_NOT_VALID = "notValid";

    private static final String MESSAGE_NO_CREATE_DOC = "noCreateDoc";

    private static final String MESSAGE_OPEN_COMMENT = "openComment";

    private static final String MESSAGE_OPEN_DIRECTIVE = "openDirective";

    private static final String MESSAGE_OPEN_ACTION = "openAction";

    private static final String MESSAGE_OPEN_ACTION_END = "openActionEnd";

    private static final String MESSAGE_UNEXPECTED_TAG = "unexpectedTag";

    private static final String MESSAGE_TEMPLATE_TEXT = "templateText";

    private static final String MESSAGE_CYCLIC_INCLUDE_JSP = "cyclicIncludeJSP";

    private static final String MESSAGE_INVALID_INCLUDE = "invalidInclude";

    private static final String MESSAGE_INVALID_INCLUDE_DETAIL =
        "invalidIncludeDetail";

    private static final String MESSAGE_DUPLICATE_NAMESPACE =
        "duplicateNamespace";

    private static final String MESSAGE_RESERVED_PREFIX = "reservedPrefix";

    private static final String MESSAGE_INCLUDE_DUPLICATE_NAMESPACE =
        "includeDuplicateNamespace";

    private static final String MESSAGE_EXPECTED_TAG = "expectedTag";

    private static final String MESSAGE_INVALID_ACTION = "invalidAction";

    private static final String MESSAGE_MISSING_NAMESPACE = "missingNamespace";

    private static final String MESSAGE_MISSING_CLASS_OR_TYPE =
        "missingClassOrType";

    private static final String MESSAGE_BOTH_CLASS_AND_BEAN_NAME =
        "bothClassAndBeanName";

    private static final String MESSAGE_BOTH_PARAM_AND_VALUE =
        "bothParamAndValue";

    private static final String MESSAGE_OPEN_SET_PROPERTY = "openSetProperty";

    private static final String MESSAGE_OPEN_GET_PROPERTY = "openGetProperty";

    private static final String MESSAGE_JSP_PARAM_CANT_BE_CHILD =
        "JSPParamCantBeChild";

    private static final String MESSAGE_OPEN_JSP_PARAM = "openJSPParam";

    private static final String MESSAGE_JSP_PARAMS_CANT_BE_CHILD =
        "JSPParamsCantBeChild";

    private static final String MESSAGE_OPEN_JSP_PARAMS = "openJSPParams";

    private static final String MESSAGE_JSP_FALLBACK_CANT_BE_CHILD =
        "JSPFallbackCantBeChild";

    private static final String MESSAGE_OPEN_JSP_FALLBACK = "openJSPFallback";

    private static final String MESSAGE_MISSING_ATTRIBUTE_NAME =
        "missingAttributeName";

    private static final String MESSAGE_MISSING_EQUAL = "missingEqual";

    private static final String MESSAGE_MISSING_ATTRIBUTE_VALUE =
        "missingAttributeValue";

    private static final String MESSAGE_INVALID_ATTRIBUTE_VALUE =
        "invalidAttributeValue";

    private static final String MESSAGE_DUPLICATE_ATTRIBUTE =
        "duplicateAttribute";

    private static final String MESSAGE_INVALID_REQUEST_TIME =
        "invalidRequestTime";

    private static final String MESSAGE_INVALID_ATTRIBUTE_VALUE_FOR =
        "invalidAttributeValueFor";

    private static final String MESSAGE_MISSING_ATTRIBUTE_VALUE_FOR =
        "missingAttributeValueFor";

    private static final String MESSAGE_INVALID_ATTRIBUTE_FOR =
        "invalidAttributeFor";

    private static final String MESSAGE_INVALID_DIRECTIVE = "invalidDirective";

    private static final String MESSAGE_EXCEPTION = "exception";

    private static final String MESSAGE_NOT_FOUND = "notFound";

    /**
     * Table of the attributes each standard directive and action accepts, filled only by the
     * static block below. Each AttributeDescriptor gives the attribute name, whether it is
     * required, whether a request-time value (stored as %=...%) is allowed, and optionally the
     * only values accepted.
     */
    private static AttributeManager s_manager;
    static {
        // put(tagName, descriptor) creates the AttributeMap for a tag on its first use, so later
        // puts for the same tag add to one map.
        s_manager = new AttributeManager();

        // The only language value accepted is exactly "java"; any other value fails validation
        // with invalidAttributeValueFor.
        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("language", false, false, new String[]
            {"java"}));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("extends", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("import", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("session", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("buffer", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("autoFlush", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("isThreadSafe", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("info", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("errorPage", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("isErrorPage", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("contentType", false, false));

        s_manager.put("jsp:directive.page",
            new AttributeDescriptor("pageEncoding", false, false));

        // file is required and must be a literal, so an include directive cannot compute its
        // target at request time.
        s_manager.put("jsp:directive.include",
            new AttributeDescriptor("file", true, false));

        s_manager.put("jsp:directive.taglib",
            new AttributeDescriptor("uri", true, false));

        s_manager.put("jsp:directive.taglib",
            new AttributeDescriptor("prefix", true, false));

        s_manager.put("jsp:useBean",
            new AttributeDescriptor("id", true, false));

        // scope may be omitted, since it is not required, but a given value must be one of these
        // four exact, case-sensitive strings.
        s_manager.put("jsp:useBean", new AttributeDescriptor("scope", false,
            false, new String[]
            {
                "page", "request", "session", "application"
            }));

        s_manager.put("jsp:useBean",
            new AttributeDescriptor("class", false, false));

        s_manager.put("jsp:useBean",
            new AttributeDescriptor("type", false, false));

        // beanName is the only useBean attribute that accepts a request-time value, e.g.
        // beanName="<%= name %>".
        s_manager.put("jsp:useBean",
            new AttributeDescriptor("beanName", false, true));

        s_manager.put("jsp:setProperty",
            new AttributeDescriptor("name", true, false));

        s_manager.put("jsp:setProperty",
            new AttributeDescriptor("property", true, false));

        s_manager.put("jsp:setProperty",
            new AttributeDescriptor("param", false, false));

        s_manager.put("jsp:setProperty",
            new AttributeDescriptor("value", false, true));

        s_manager.put("jsp:getProperty",
            new AttributeDescriptor("name", true, false));

        s_manager.put("jsp:getProperty",
            new AttributeDescriptor("property", true, false));

        // Example: <jsp:include page="<%= p %>" flush="yes"/> passes the page check because page
        // allows a request-time value, but fails on flush because "yes" is not "true" or "false".
        // Leaving page out fails as missing.
        s_manager.put("jsp:include",
            new AttributeDescriptor("page", true, true));

        s_manager.put("jsp:include",
            new AttributeDescriptor("flush", false, false, new String[]
            {
                "true", "false"
            }));

        s_manager.put("jsp:forward",
            new AttributeDescriptor("page", true, true));

        s_manager.put("jsp:param",
            new AttributeDescriptor("name", true, false));

        s_manager.put("jsp:param",
            new AttributeDescriptor("value", true, true));

        // type, code and codebase are required for jsp:plugin; type must be exactly "bean" or
        // "applet".
        s_manager.put("jsp:plugin", new AttributeDescriptor("type", true,
            false, new String[]
            {
                "bean", "applet"
            }));

        s_manager.put("jsp:plugin", new AttributeDescriptor("code", true,
            false));

        s_manager.put("jsp:plugin", new AttributeDescriptor("codebase", true,
            false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("align", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("archive", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("height", false, true));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("hspace", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("jreversion", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("name", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("vspace", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("title", false, false));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("width", false, true));

        s_manager.put("jsp:plugin",
            new AttributeDescriptor("nspluginurl", false, false));
        s_manager.put("jsp:plugin",
            new AttributeDescriptor("iepluginurl", false, false));

        // params and fallback get empty maps, so validation rejects any attribute on them, because
        // its second pass demands a descriptor for every attribute given.
        s_manager.put(new AttributeMap("jsp:params"));
        s_manager.put(new AttributeMap("jsp:fallback"));
    }

    /**
     * Prefixes appendTaglibDirective refuses for a tag library. The check is an exact
     * ArrayList.contains, so case matters.
     */
    private static ArrayList s_reservedPrefixes;
    static {
        s_reservedPrefixes = new ArrayList();
        s_reservedPrefixes.add("xml");
        s_reservedPrefixes.add("jsp");
        s_reservedPrefixes.add("jspx");
        s_reservedPrefixes.add("java");
        s_reservedPrefixes.add("javax");
        s_reservedPrefixes.add("servlet");
        s_reservedPrefixes.add("sun");
        s_reservedPrefixes.add("sunw");
    }

    /**
     * Actions whose bodies may not hold template text; appendTemplateText raises an error when
     * text is found inside one. jsp:useBean and jsp:fallback are not listed, so text inside them
     * becomes jsp:text.
     */
    private static ArrayList s_templateTextFreeActions;
    static {
        s_templateTextFreeActions = new ArrayList();
        s_templateTextFreeActions.add("jsp:setProperty");
        s_templateTextFreeActions.add("jsp:getProperty");
        s_templateTextFreeActions.add("jsp:include");
        s_templateTextFreeActions.add("jsp:forward");
        s_templateTextFreeActions.add("jsp:param");
        s_templateTextFreeActions.add("jsp:params");
        s_templateTextFreeActions.add("jsp:plugin");
    }

    /**
     * Text of the page currently being read, replaced by includeImpl for each included page. The
     * including page keeps scanning its own text, because createDocument already passed that
     * String to its JspSource and reassigning the field does not alter it.
     */
    private String m_content;

    private TranslatorContext m_context;

    /**
     * Paths of the pages being translated, outermost at the bottom. It is used to detect include
     * cycles, and createDocument uses its size to tell an included page from the top one.
     */
    private Stack m_paths;

    /**
     * Every resource URL opened in the current pass, in reading order. include clears it when a
     * pass restarts, so only the final pass's URLs remain.
     */
    private ArrayList m_urls;

    /**
     * Charset name used by getContent to decode page bytes. translate sets it to ISO-8859-1;
     * include's retries keep it, so the next pass reads with the newly chosen value.
     */
    private String m_pageEncoding;

    private String m_charEncoding;

    /**
     * Whether each encoding was given explicitly in this translation. Only translate resets these
     * flags, not include's retries, so a different value on a later pass is reported as set again.
     */
    private boolean m_charEncodingSet;
    private boolean m_pageEncodingSet;

    /**
     * Maps "xmlns:prefix" to the canonical URI for each taglib declared in the current pass.
     */
    private HashMap m_taglibs;

    /**
     * The context resolves page paths to URLs through getResource; includeImpl reports a null URL
     * as FileNotFoundException.
     */
    public JspToXmlTranslator(TranslatorContext context) {
        m_context = context;
        m_paths = new Stack();
        m_urls = new ArrayList();
        m_taglibs = new HashMap();
    }

    /**
     * Encodings and both flags are reset here and not in include, so restarts within one
     * translation keep what earlier passes learned. The returned document always has jsp:root as
     * its root element.
     */
    public Document translate(String path) throws TranslatorException,
        FileNotFoundException {
            m_pageEncoding = "ISO-8859-1";     
            m_charEncoding = "ISO-8859-1"; 
            m_charEncodingSet = false;
            m_pageEncodingSet = false;
        return include(path);
    }

    /**
     * Returns the field itself, not a copy, so its contents change when this instance translates
     * again.
     */
    public List getURLs() {
        return m_urls;
    }

    /**
     * Runs full passes until one finishes without PageEncodingChangedException, clearing the
     * stack, URL list and taglib map so nothing from an abandoned pass leaks into the next. Each
     * branch of setEncodings that requests a restart first sets its own flag, and flags survive
     * restarts, so there are at most two restarts. Example: contentType "text/html; charset=UTF-8"
     * with no pageEncoding; pass one decodes as ISO-8859-1, switches to UTF-8 and restarts; pass
     * two decodes as UTF-8, the charset now matches, and the pass completes.
     */
    protected Document include(String path) throws TranslatorException,
        FileNotFoundException {
        Document document = null;
        boolean redoTranslation;
        do {
            document = null;
            redoTranslation = false;
            m_paths.clear();
            m_urls.clear();
            m_taglibs.clear();
            try {
                document = includeImpl(path);
            } catch (PageEncodingChangedException e) {
                redoTranslation = true;
            }
        } while (redoTranslation);
        return document;
    }
    
    
    /**
     * Translates one page while its path is on the stack. The path must start with "/" and have
     * more after it, so "/" and "a.jsp" are both rejected. The final catch lets the three declared
     * exception types through unchanged and wraps anything else, for example a runtime exception
     * from the scanner or the DOM, in a TranslatorException carrying its text.
     */
    protected Document includeImpl(String path) throws TranslatorException,
        FileNotFoundException, PageEncodingChangedException {
        Document document = null;
        try {
            if (path == null) {
                throw new TranslatorException(CLASS, MESSAGE_NULL_PATH);
            }
            if (!path.startsWith("/") || path.length() <= 1) {
                throw new TranslatorException(CLASS, MESSAGE_INVALID_PATH,
                    path);
            }
            // Guards direct calls. appendIncludeDirective makes the same check before recursing,
            // so that it can name the including page and position.
            if (m_paths.contains(path)) {
                throw new TranslatorException(CLASS, MESSAGE_CYCLIC_INCLUDE,
                    path);
            }
            // Pushed before the page is translated and popped after its document is complete, so
            // nested includes see this path as an ancestor.
            m_paths.push(path);
            URL url = m_context.getResource(path);
            if (url == null) {
                throw new FileNotFoundException(path);
            }
            try {
                // The URL is recorded before reading, so a page whose read or translation then
                // fails still appears in the list.
                m_urls.add(url);
                // Decoded with the current page encoding. If this page's directives then change
                // the encoding, the whole translation restarts from the top page rather than
                // re-reading this page.
                m_content = getContent(url, m_pageEncoding);
                document = getDocument(path);
            } catch (UnsupportedEncodingException e) {
                throw new TranslatorException(CLASS,
                    MESSAGE_UNSUPPORTED_ENCODING, e, m_pageEncoding);
            } catch (IOException e) {
                throw new TranslatorException(CLASS, MESSAGE_CANT_READ, e, url);
            }
            m_paths.pop();            
        } catch (Throwable t) {
           if (t instanceof TranslatorException) {
               throw (TranslatorException) t;
           } else if (t instanceof FileNotFoundException) {
               throw (FileNotFoundException) t;
           } else if (t instanceof PageEncodingChangedException) {
               throw (PageEncodingChangedException) t;
           } 
           
            throw new TranslatorException(CLASS, MESSAGE_EXCEPTION,
                t.toString(), t);
        }
        return document;
    }

    /**
     * Reads the whole resource into one String, decoding with the given charset name. An unknown
     * name makes the InputStreamReader constructor throw UnsupportedEncodingException, which
     * includeImpl reports with the encoding name. The loop reads 32K-character chunks until read
     * returns a non-positive count. The finally block closes the stream even when decoding fails.
     */
    protected String getContent(URL url, String pageEncoding)
        throws IOException, UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        InputStream stream = url.openStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream, pageEncoding));
            char[] chars = new char[32*1024];
            int read;
            do {
                read = reader.read(chars);
                if (read > 0) {
                    buffer.append(chars, 0, read);
                }
            } while (read > 0);
            reader.close();        
        } finally {
            stream.close();
        }
        return buffer.toString();
    }

    /**
     * Chooses between the two page syntaxes. If the text parses as XML and its root is jsp:root,
     * the parsed document is returned as it stands, and nothing in this class looks inside it. Any
     * other outcome, a parse failure or a different root element, treats the text as standard
     * syntax and builds the document with createDocument.
     */
    protected Document getDocument(String path) throws TranslatorException,
        PageEncodingChangedException {
        Document document = null;
        boolean createDocument = true;
        try {
            document = parseDocument(path);
            Node documentElement = document.getDocumentElement();
            if (documentElement != null) {
                if (documentElement.getNodeName().equals("jsp:root")) {
                    createDocument = false;
                }
            }
        } catch (TranslatorException e) {
            // Ignore, not a valid XML doc.
        }
        if (createDocument) {
            document = createDocument(path);
        }
        return document;
    }

    /**
     * Parses m_content through a StringReader. Because the InputSource carries a character stream,
     * an encoding named in an XML declaration does not re-decode text that getContent already
     * decoded with m_pageEncoding. The allow-java-encodings setting is a Xerces attribute that
     * lets Java charset names appear in such declarations.
     */
    protected Document parseDocument(String path) throws TranslatorException {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                .newInstance();
            builderFactory.setAttribute(
                "http://apache.org/xml/features/allow-java-encodings",
                new Boolean(true));
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Errors are thrown, not printed: most pages are not XML.
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            return builder.parse(new InputSource(new StringReader(m_content)));
        } catch (FactoryConfigurationError e) {
            throw new TranslatorException(CLASS,
                MESSAGE_BAD_DOC_BUILDER_FACTORY_CONFIG, e);
        } catch (ParserConfigurationException e) {
            throw new TranslatorException(CLASS,
                MESSAGE_BAD_DOC_BUILDER_CONFIG, e);
        } catch (IOException e) {
            throw new TranslatorException(CLASS, MESSAGE_NO_PARSE, e, path);
        } catch (SAXException e) {
            throw new TranslatorException(CLASS, MESSAGE_NOT_VALID, e, path);
        }
    }

    /**
     * Builds the XML view of a standard-syntax page: a new document whose jsp:root declares the
     * jsp namespace and version 1.2. The root is appended before scanning, because
     * appendTaglibDirective, appendAction and appendIncludeDirective read and write xmlns
     * declarations on document.getDocumentElement(), which stays null until this append. DOM
     * failures while building are reported as noCreateDoc.
     */
    protected Document createDocument(String path) throws TranslatorException,
        PageEncodingChangedException {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                .newInstance();
            builderFactory.setAttribute(
                "http://apache.org/xml/features/allow-java-encodings",
                new Boolean(true));
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element element = document.createElement("jsp:root");
            element.setAttribute("xmlns:jsp",
                "http://java.sun.com/JSP/Page");
            element.setAttribute("version", "1.2");
            // For an included page (more than one path on the stack), every taglib recorded in
            // m_taglibs is declared again on the new root. The included page can then use those
            // prefixes, and the later merge into the including root finds equal values. The keys
            // already carry "xmlns:", and include clears the map before each pass.
            if (m_paths != null && m_paths.size() > 1) {
                Iterator prefixes = m_taglibs.keySet().iterator();
                String prefix;
                String uri;
                while (prefixes.hasNext()) {
                    prefix = (String) prefixes.next();
                    uri = (String) m_taglibs.get(prefix);
                    element.setAttribute(prefix, uri);
                }
            }
            document.appendChild(element);
            appendElements(path, new JspSource(m_content), document, element);
            return document;
        } catch (FactoryConfigurationError e) {
            throw new TranslatorException(CLASS,
                MESSAGE_BAD_DOC_BUILDER_FACTORY_CONFIG, e);
        } catch (ParserConfigurationException e) {
            throw new TranslatorException(CLASS,
                MESSAGE_BAD_DOC_BUILDER_CONFIG, e);
        } catch (DOMException e) {
            throw new TranslatorException(CLASS, MESSAGE_NO_CREATE_DOC, e);
        }
    }

    /**
     * Main scanner for one element's content. Each turn looks at the current position for a
     * comment, a <% opener, an action start or an action end tag. Any other character is stepped
     * over, so it joins the pending template text. Pending text is flushed into a jsp:text before
     * each construct, keeping node order equal to source order. The method returns when the source
     * is exhausted or when element's closing tag is met. The append method that created a body
     * element relies on that return to carry on in the parent.
     */
    protected void appendElements(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        boolean done = false;
        boolean closed = false;

        do {
            done = source.isDone();
            if (!done) {
                if (source.isCommentOpen()) {
                    if (source.hasTemplateText()) {
                        appendTemplateText(path, source, document, element);
                    }
                    // Moves past the four-character comment opener, then finds the absolute
                    // position of "--%>" and jumps just past its four characters. Comments produce
                    // no node.
                    source.adjustIndex(4);
                    int end = source.indexOf("--%>");
                    if (end <= 0) {
                        throw new TranslatorException(CLASS,
                            MESSAGE_OPEN_COMMENT, source.getLineAndOffset(),
                            path);
                    }
                    source.setIndex(end + 4);
                    source.setOffset();
                } else if (source.isElementOpen()) {
                    if (source.hasTemplateText()) {
                        appendTemplateText(path, source, document, element);
                    }
                    // end is the absolute position of the next "%>". The declaration, expression
                    // and scriptlet appenders take their content up to it. Directives ignore it
                    // and stop where getAttributes finds the close.
                    int end = source.indexOf("%>");
                    if (end <= 0) {
                        throw new TranslatorException(CLASS,
                            MESSAGE_OPEN_DIRECTIVE, source.getLineAndOffset());
                    }
                    // Reads the character just after the two-character "<%". Example: "<%= x %>"
                    // gives '=' and becomes an expression, while "<% x %>" gives ' ' and falls to
                    // the scriptlet case.
                    switch (source.getChar(2)) {
                    case '@':
                        appendDirective(path, source, document, element);
                        break;
                    case '!':
                        appendDeclaration(path, source, document, element, end);
                        break;
                    case '=':
                        appendExpression(path, source, document, element, end);
                        break;
                    default:
                        appendScriptlet(path, source, document, element, end);
                    }
                } else if (source.isActionBeginOpen()) {
                    if (source.hasTemplateText()) {
                        appendTemplateText(path, source, document, element);
                    }
                    // Only confirms that a '>' lies somewhere ahead. appendAction reads and checks
                    // the tag itself.
                    if (source.indexOf('>') <= 0) {
                        throw new TranslatorException(CLASS,
                            MESSAGE_OPEN_ACTION, source.getLineAndOffset());
                    }
                    appendAction(path, source, document, element);
                } else if (source.isActionEndOpen()) {
                    // Worked example: inside jsp:useBean, with "</jsp:useBean>" starting at index
                    // 100, end is 113. After skipping "</" the index is 102, so getString(11)
                    // yields "jsp:useBean", which matches. The index then moves to 114.
                    int end = source.indexOf('>');
                    if (end <= 0) {
                        throw new TranslatorException(CLASS,
                            MESSAGE_OPEN_ACTION_END, source.getLineAndOffset());
                    }
                    if (source.hasTemplateText()) {
                        appendTemplateText(path, source, document, element);
                    }
                    source.adjustIndex(2);
                    String tagName = source.getString(end - source.getIndex());
                    // A closing tag must match the innermost open element. The message shows the
                    // expected and the found closing tags.
                    if (!tagName.equals(element.getTagName())) {
                        throw new TranslatorException(CLASS,
                            MESSAGE_UNEXPECTED_TAG, "</"
                                + element.getTagName() + ">", source
                                .getLineAndOffset(), path, "</" + tagName + ">");
                    }
                    source.setIndex(end + 1);
                    source.setOffset();
                    // closed tells the check after the loop that this body ended properly; control
                    // returns to the append method that recursed.
                    done = true;
                    closed = true;
                } else {
                    // setOffset is not called here, so the skipped character remains part of the
                    // pending template text.
                    source.adjustIndex(1);
                }
            }
        } while (!done);
        // A body action still open at the end of the source is an error.
        if (!closed && element != document.getDocumentElement()) {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_ACTION,
                source.getLineAndOffset(), path, element.getTagName());
        }
        // Flushes text left after the last construct, such as the tail of the page after its final
        // tag.
        if (source.hasTemplateText()) {
            appendTemplateText(path, source, document, element);
        }
    }

    /**
     * Turns pending text into a jsp:text element whose CDATA holds the text with "<\%" unquoted to
     * "<%". For actions in s_templateTextFreeActions the flag is passed to getTemplateText, and
     * any non-null result is then an error naming the action, reported at the text's start.
     */
    protected void appendTemplateText(String path, JspSource source,
        Document document, Element element) throws TranslatorException {
        String tagName = element.getTagName();
        boolean isTemplateFreeAction =
            s_templateTextFreeActions.contains(tagName);
        String templateText = source.getTemplateText(isTemplateFreeAction);
        if (templateText != null) {
            if (isTemplateFreeAction) {
                throw new TranslatorException(CLASS, MESSAGE_TEMPLATE_TEXT,
                    source.getLineAndOffsetAt(source.getOffset()), path,
                    tagName);
            }
            Node docElement = document.createElement("jsp:text");
            docElement.appendChild(document.createCDATASection(unquoteTemplateText(templateText)));
            element.appendChild(docElement);
        }
    }

    /**
     * Runs after the three-character "<%@" and any whitespace. Only page, taglib and include are
     * accepted. After the handler returns, the two characters of the closing "%>" are skipped,
     * because getAttributes stops at the close without consuming it.
     */
    protected void appendDirective(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        source.adjustIndex(3);
        source.skipWhitespace();
        String directive = source.getDirective();
        if (directive.equals("page")) {
            appendPageDirective(path, source, document, element);
        } else if (directive.equals("taglib")) {
            appendTaglibDirective(path, source, document, element);
        } else if (directive.equals("include")) {
            appendIncludeDirective(path, source, document, element);
        } else {
            throw new TranslatorException(CLASS, MESSAGE_INVALID_DIRECTIVE,
                directive, source.getLineAndOffset());
        }
        source.adjustIndex(2);
        source.setOffset();
    }
    

    /**
     * Decides whether a page directive's encodings force a restart. The first explicit
     * pageEncoding that differs from the current one is adopted, and the pass restarts. On the
     * retry the same directive compares equal, ignoring case, so nothing happens. A later,
     * different pageEncoding, such as "UTF-16" after "UTF-8", is an error. A contentType charset
     * is recorded once. It also becomes the page encoding, with a restart, only while no explicit
     * pageEncoding has been set.
     */
    private void setEncodings(String pageEncoding, String charEncoding) throws PageEncodingChangedException, TranslatorException {
        String oldPageEncoding = m_pageEncoding;
        String oldCharEncoding = m_charEncoding;
        
        if (pageEncoding != null) {
            if (!pageEncoding.equalsIgnoreCase(oldPageEncoding)) {
                 if (!m_pageEncodingSet) {
                     // retry with new page encoding.
                     m_pageEncoding = pageEncoding;
                     m_pageEncodingSet = true;
                     throw new PageEncodingChangedException();
                 } else {
                     throw new TranslatorException(CLASS,
                             "pageEncodingSetAgain",
                             oldPageEncoding, pageEncoding);
                 }
            }
            
        }

        if (charEncoding != null) {
            if (!charEncoding.equalsIgnoreCase(oldCharEncoding)) {
                if (m_charEncodingSet) {
                      throw new TranslatorException(CLASS,
                              "charEncodingSetAgain",
                             oldCharEncoding, charEncoding);                    
                }
                // The charset is recorded even when an explicit pageEncoding exists; in that case
                // it does not change how pages are decoded.
                m_charEncoding = charEncoding;
                m_charEncodingSet = true;
                if (!m_pageEncodingSet) {
                    if (!m_pageEncoding.equalsIgnoreCase(m_charEncoding)) {
                        // charset changed and pageEncoding not set (and not currently same as charset) -> retry with pageEncoding = charEncoding
                        m_pageEncoding = m_charEncoding;
                        throw new PageEncodingChangedException();
                    }
                }    
            }
        }
    }


    /**
     * Extracts the charset parameter from contentType. Example: "text/html; charset=UTF-8" splits
     * on ';' into "text/html" and "charset=UTF-8"; the second has name "charset" and value
     * "UTF-8". The name must be exactly lowercase "charset", and the first match ends the search.
     * Null is returned when contentType or the parameter is absent, e.g. contentType="text/html",
     * which leaves the encodings as they are.
     */
    private String getCharEncoding(AttributeSet attributeSet) {

        String charEncoding = null;
        String contentType = attributeSet.value("contentType");
        if (contentType != null) {
            // Use the charset of contentType if present
            StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
            boolean hasMoreTokens = tokenizer.hasMoreTokens();
            while (hasMoreTokens && hasMoreTokens) {
                String nextToken = tokenizer.nextToken().trim();

                //Now, if we have an attribute charset, check if we have to change the encoding as well...
                int posEqual = nextToken.indexOf('=');
                if (posEqual > 0) {
                    String attributeName = nextToken.substring(0, posEqual)
                        .trim();
                    if (attributeName.equals("charset")) {
                        charEncoding = nextToken
                            .substring(posEqual + 1).trim();
                        hasMoreTokens = false;
                    }
                }
                hasMoreTokens = tokenizer.hasMoreTokens() && hasMoreTokens;
            }
        }
        return charEncoding;
    }


    /**
     * Null when the directive has no pageEncoding, which setEncodings treats as no change.
     */
    private String getPageEncoding(AttributeSet attributeSet) {
        return attributeSet.value("pageEncoding");
    }

    /**
     * The index is taken before skipping the four characters of "page", so errors point at the
     * directive name. Validated attributes are copied in source order onto a jsp:directive.page
     * element. Encodings are checked after the element is appended; if this starts a restart,
     * include discards the partly built document.
     */
    protected void appendPageDirective(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(4);
        AttributeSet attributeSet = getAttributes(path, source, true);
        s_manager.validate(path, source, "page directive", index,
            "jsp:directive.page", attributeSet);
        Element docElement = document.createElement("jsp:directive.page");
        attributeSet.set(docElement);
        element.appendChild(docElement);
       
        String pageEncoding = getPageEncoding(attributeSet);
        String charEncoding = getCharEncoding(attributeSet);
        if (pageEncoding != null || charEncoding != null) {
            setEncodings(pageEncoding, charEncoding);
        }             
    }

    /**
     * Handles a taglib directive after skipping "taglib" (6 characters). The prefix is declared as
     * an xmlns attribute on this document's root. For an included page that root already carries
     * the inherited declarations, so an inherited prefix redeclared with another URI also fails
     * here. Declaring the same prefix and URI twice is accepted without adding a new map entry.
     */
    protected void appendTaglibDirective(String path, JspSource source,
        Document document, Element element) throws TranslatorException {
        int index = source.getIndex();
        source.adjustIndex(6);
        AttributeSet attributeSet = getAttributes(path, source, true);
        s_manager.validate(path, source, "taglib directive", index,
            "jsp:directive.taglib", attributeSet);
        // uri is required by validation, so a value exists here. Example: "/WEB-INF/tags.tld"
        // becomes "urn:jsptld:/WEB-INF/tags.tld".
        String uri = canonicalizeURI(attributeSet.value("uri"));
        String prefix = attributeSet.value("prefix");
        if (s_reservedPrefixes.contains(prefix)) {
            throw new TranslatorException(CLASS, MESSAGE_RESERVED_PREFIX,
                prefix, source.getLineAndOffsetAt(index), path);
        }
        String attributePrefix = "xmlns:" + prefix;
        Attr attrDoc = document.getDocumentElement().getAttributeNode(
            attributePrefix);
        if (attrDoc != null) {
            if (!uri.equals(attrDoc.getValue())) {
                throw new TranslatorException(CLASS,
                    MESSAGE_DUPLICATE_NAMESPACE, attributePrefix, attrDoc
                        .getValue(), uri, path, source.getLineAndOffset(index));
            }
        } else {
            // Declare the tag library namespace on the root element
            m_taglibs.put(attributePrefix, uri);
            document.getDocumentElement().setAttribute(attributePrefix, uri);
        }
    }

    /**
     * Handles an include directive after skipping "include" (7 characters). The target is
     * translated by a recursive includeImpl into its own document, sharing this instance's stack,
     * URL list, taglib map and encodings. Its root attributes are merged into this document's
     * root, and its children are copied into element. Because of that, an include inside an action
     * body lands inside that body.
     */
    protected void appendIncludeDirective(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(7);
        AttributeSet attributeSet = getAttributes(path, source, true);
        s_manager.validate(path, source, "include directive", index,
            "jsp:directive.include", attributeSet);
        String relPath = attributeSet.value("file");
        
        // Relative paths are resolved against the including page's directory
        String absPath = relPath;
        if (!relPath.startsWith("/")) {
            // Example: from "/app/main.jsp", file "hdr.jsp" resolves to "/app/hdr.jsp". A file
            // starting with "/" is used unchanged.
            absPath = path.substring(0, path.lastIndexOf('/') + 1)
                + relPath;
        } 

        // Reject cyclic includes
        if (!m_paths.contains(absPath)) {
            try {
                Document includeDocument = includeImpl(absPath);
                Element elementJsp = includeDocument.getDocumentElement();
                if (elementJsp == null) {
                    throw new TranslatorException(CLASS,
                        MESSAGE_INVALID_INCLUDE, absPath, path, source
                            .getLineAndOffsetAt(index));
                }
                String tagName = elementJsp.getTagName();
                if (!tagName.equals("jsp:root")) {
                    throw new TranslatorException(CLASS,
                        MESSAGE_INVALID_INCLUDE_DETAIL, absPath, tagName,
                            path, source.getLineAndOffsetAt(index));
                }
                if (elementJsp.hasAttributes()) {
                    // Copy the included page's root attributes; conflicting values are rejected
                    NamedNodeMap attrsJsp = elementJsp.getAttributes();
                    for (int i = 0; i < attrsJsp.getLength(); i++) {
                        Attr attrJsp = (Attr) attrsJsp.item(i);
                        String attrName = attrJsp.getName();
                        String attrValue = attrJsp.getValue();
                        Attr attrDoc = document.getDocumentElement()
                            .getAttributeNode(attrName);
                        if (attrDoc != null) {
                            if (!attrValue.equals(attrDoc.getValue())) {
                                throw new TranslatorException(CLASS,
                                    MESSAGE_INCLUDE_DUPLICATE_NAMESPACE,
                                        absPath, attrName,
                                        attrDoc.getValue(), attrValue);
                            }
                        } else {
                            // Attributes found only on the included root, such as a taglib
                            // declared by the included page, become visible to the rest of the
                            // including page, because appendAction looks prefixes up on this root.
                            document.getDocumentElement().setAttribute(
                                attrName, attrValue);
                        } 
                    }
                }
                NodeList nodes =
                    elementJsp.getChildNodes();
                if (nodes != null && nodes.getLength() > 0) {
                    // Nodes are copied with DomUtils.cloneNode for this document, because the
                    // included nodes belong to another Document and DOM does not allow appending
                    // them here directly.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        element.appendChild(DomUtils.cloneNode(
                        	document, nodes.item(i), true));
                    }
                } 
            } catch (FileNotFoundException e) {
                // A missing nested page becomes a TranslatorException naming the resolved path. A
                // missing top-level page instead reaches the caller as FileNotFoundException.
                throw new TranslatorException(CLASS, MESSAGE_NOT_FOUND, absPath);
            }
        } else {
            throw new TranslatorException(CLASS, MESSAGE_CYCLIC_INCLUDE_JSP,
                absPath, path, source.getLineAndOffsetAt(index));
        }
        
    }

    /**
     * Skips the three-character "<%!" and takes the content up to end as a text node. Example:
     * "<%! int a; %>" at index 0 has end 11. After the skip the index is 3, so size is 8 and the
     * content is " int a; ". adjustIndex(10) then lands at 13, just past "%>".
     */
    protected void appendDeclaration(String path, JspSource source,
        Document document, Element element, int end)
        throws TranslatorException {
        source.adjustIndex(3);
        Element docElement = document.createElement("jsp:declaration");
        int size = end - source.getIndex();
        String content = source.getString(size);
        docElement.appendChild(document.createTextNode(unquoteScriptingElement(content)));
        element.appendChild(docElement);
        source.adjustIndex(size + 2);
        source.setOffset();
    }

    /**
     * Same arithmetic as appendDeclaration, for the three-character "<%=" opener. The unquoted
     * content goes into a jsp:expression text node.
     */
    protected void appendExpression(String path, JspSource source,
        Document document, Element element, int end)
        throws TranslatorException {
        source.adjustIndex(3);
        Element docElement = document.createElement("jsp:expression");
        int size = end - source.getIndex();
        String content = source.getString(size);
        docElement.appendChild(document.createTextNode(unquoteScriptingElement(content)));
        element.appendChild(docElement);
        source.adjustIndex(size + 2);
        source.setOffset();
    }

    /**
     * The opener is two characters, "<%", so size spans everything after it up to "%>". Unlike
     * declarations and expressions, the content is stored as a CDATA section.
     */
    protected void appendScriptlet(String path, JspSource source,
        Document document, Element element, int end)
        throws TranslatorException {
        source.adjustIndex(2);
        Element docElement = document.createElement("jsp:scriptlet");
        int size = end - source.getIndex();
        String content = source.getString(size);
        docElement.appendChild(document.createCDATASection(unquoteScriptingElement(content)));
        element.appendChild(docElement);
        source.adjustIndex(size + 2);
        source.setOffset();
    }

    /**
     * Skips the '<' and reads the tag name, splitting it at the first ':'. Tags with the jsp
     * prefix go to their own handler. Each handler then skips the tag name by its length, e.g. 11
     * for "jsp:useBean". Any other prefix must already be declared as xmlns:prefix on the root, by
     * a taglib directive or a merged include. Its attributes are copied without validation, and
     * because it is not a directive, values may hold request-time expressions.
     */
    protected void appendAction(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        source.adjustIndex(1);
        String tagName = source.getTagName();
        if (tagName != null) {
            int i = tagName.indexOf(':');
            String namespace = tagName.substring(0, i);
            String tag = tagName.substring(i + 1);
            if (namespace.equals("jsp")) {
                if (tag.equals("useBean")) {
                    appendUseBean(path, source, document, element);
                } else if (tag.equals("setProperty")) {
                    appendSetProperty(path, source, document, element);
                } else if (tag.equals("getProperty")) {
                    appendGetProperty(path, source, document, element);
                } else if (tag.equals("include")) {
                    appendInclude(path, source, document, element);
                } else if (tag.equals("forward")) {
                    appendForward(path, source, document, element);
                } else if (tag.equals("param")) {
                    appendParam(path, source, document, element);
                } else if (tag.equals("plugin")) {
                    appendPlugin(path, source, document, element);
                } else if (tag.equals("params")) {
                    appendParams(path, source, document, element);
                } else if (tag.equals("fallback")) {
                    appendFallback(path, source, document, element);
                } else {
                    throw new TranslatorException(CLASS, MESSAGE_INVALID_ACTION,
                        tagName, source.getLineAndOffset(), path);
                }
            } else {
                Attr attrDoc = document.getDocumentElement().getAttributeNode(
                    "xmlns:" + namespace);
                if (attrDoc == null) {
                    throw new TranslatorException(CLASS,
                        MESSAGE_MISSING_NAMESPACE, namespace, source
                            .getLineAndOffset(), path);
                }
                source.adjustIndex(tagName.length());
                int index = source.getIndex();
                AttributeSet attributeSet = getAttributes(path, source, false);
                Element docElement = document.createElement(tagName);
                attributeSet.set(docElement);
                element.appendChild(docElement);

                // A '>' after the attributes opens a body, which is scanned recursively with the
                // new element as parent until its end tag. Otherwise the two characters of "/>"
                // are skipped.
                if (source.isChar('>')) {
                    source.adjustIndex(1);
                    source.setOffset();
                    appendElements(path, source, document, docElement);
                } else {
                    source.adjustIndex(2);
                    source.setOffset();
                }
            }
        } else {
            throw new TranslatorException(CLASS, MESSAGE_EXPECTED_TAG, source
                .getLineAndOffset(), path);
        }
    }

    /**
     * Handles jsp:useBean after skipping "jsp:useBean" (11 characters). Class or type must be
     * given, and class and beanName may not both be present. The body is optional, so nested
     * actions such as jsp:setProperty can follow in it.
     */
    protected void appendUseBean(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(11);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:useBean action", index,
            "jsp:useBean", attributeSet);
        String className = attributeSet.value("class");
        String type = attributeSet.value("type");
        String beanName = attributeSet.value("beanName");
        if (className == null && type == null) {
            throw new TranslatorException(CLASS, MESSAGE_MISSING_CLASS_OR_TYPE,
                source.getLineAndOffset(index), path);
        }
        if (className != null && beanName != null) {
            throw new TranslatorException(CLASS,
                MESSAGE_BOTH_CLASS_AND_BEAN_NAME, source
                    .getLineAndOffset(index), path);
        }
        Element docElement = document.createElement("jsp:useBean");
        attributeSet.set(docElement);
        element.appendChild(docElement);
        if (source.isChar('>')) {
            source.adjustIndex(1);
            source.setOffset();
            appendElements(path, source, document, docElement);
        } else {
            source.adjustIndex(2);
            source.setOffset();
        }
    }

    /**
     * Skips the 15 characters of "jsp:setProperty". Param and value are mutually exclusive. The
     * tag must end with "/>"; a body is an error reported at the tag's position. The element is
     * created only after that check.
     */
    protected void appendSetProperty(String path, JspSource source,
        Document document, Element element) throws TranslatorException {
        int index = source.getIndex();
        source.adjustIndex(15);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:setProperty action", index,
            "jsp:setProperty", attributeSet);
        String param = attributeSet.value("param");
        String value = attributeSet.value("value");
        if (param != null && value != null) {
            throw new TranslatorException(CLASS, MESSAGE_BOTH_PARAM_AND_VALUE,
                source.getLineAndOffset(index), path);
        }
        if (source.isString("/>")) {
            Element docElement = document.createElement("jsp:setProperty");
            attributeSet.set(docElement);
            element.appendChild(docElement);
            source.adjustIndex(2);
            source.setOffset();
        } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_SET_PROPERTY,
                source.getLineAndOffsetAt(index), path);
        }
    }

    /**
     * Skips the 15 characters of "jsp:getProperty". The tag must end with "/>"; otherwise an error
     * is reported at the tag's start.
     */
    protected void appendGetProperty(String path, JspSource source,
        Document document, Element element) throws TranslatorException {
        int index = source.getIndex();
        source.adjustIndex(15);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:getProperty action", index,
            "jsp:getProperty", attributeSet);
        if (source.isString("/>")) {
            Element docElement = document.createElement("jsp:getProperty");
            attributeSet.set(docElement);
            element.appendChild(docElement);
            source.adjustIndex(2);
            source.setOffset();
        } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_GET_PROPERTY,
                source.getLineAndOffsetAt(index), path);
        }
    }

    /**
     * Skips the 11 characters of "jsp:include". An optional body may hold jsp:param elements,
     * while template text inside it is refused through s_templateTextFreeActions.
     */
    protected void appendInclude(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(11);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:include action", index,
            "jsp:include", attributeSet);
        Element docElement = document.createElement("jsp:include");
        attributeSet.set(docElement);
        element.appendChild(docElement);
        if (source.isChar('>')) {
            source.adjustIndex(1);
            source.setOffset();
            appendElements(path, source, document, docElement);
        } else {
            source.adjustIndex(2);
            source.setOffset();
        }
    }

    /**
     * Skips the 11 characters of "jsp:forward". Its body follows the same rules as jsp:include.
     */
    protected void appendForward(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(11);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:forward action", index,
            "jsp:forward", attributeSet);
        Element docElement = document.createElement("jsp:forward");
        attributeSet.set(docElement);
        element.appendChild(docElement);
        if (source.isChar('>')) {
            source.adjustIndex(1);
            source.setOffset();
            appendElements(path, source, document, docElement);
        } else {
            source.adjustIndex(2);
            source.setOffset();
        }
    }

    /**
     * Skips the 9 characters of "jsp:param". It is accepted only as a direct child of jsp:include,
     * jsp:forward or jsp:params, and only in the empty "/>" form.
     */
    protected void appendParam(String path, JspSource source,
        Document document, Element element) throws TranslatorException {
        int index = source.getIndex();
        source.adjustIndex(9);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:param action", index, "jsp:param",
            attributeSet);
        String parentTagName = element.getTagName();
        if (!parentTagName.equals("jsp:include")
            && !parentTagName.equals("jsp:forward")
            && !parentTagName.equals("jsp:params")) {
            throw new TranslatorException(CLASS, MESSAGE_JSP_PARAM_CANT_BE_CHILD,
                source.getLineAndOffsetAt(index), path, parentTagName);
        }
        if (source.isString("/>")) {
            Element docElement = document.createElement("jsp:param");
            attributeSet.set(docElement);
            element.appendChild(docElement);
            source.adjustIndex(2);
            source.setOffset();
        } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_JSP_PARAM,
                source.getLineAndOffsetAt(index), path);
        }
    }

    /**
     * Skips the 10 characters of "jsp:plugin". An optional body may contain jsp:params and
     * jsp:fallback, which both require this parent.
     */
    protected void appendPlugin(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(10);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:plugin action", index,
            "jsp:plugin", attributeSet);
        Element docElement = document.createElement("jsp:plugin");
        attributeSet.set(docElement);
        element.appendChild(docElement);
        if (source.isChar('>')) {
            source.adjustIndex(1);
            source.setOffset();
            appendElements(path, source, document, docElement);
        } else {
            source.adjustIndex(2);
            source.setOffset();
        }
    }

    /**
     * Skips the 10 characters of "jsp:params". The tag must sit directly in jsp:plugin and must
     * have a body. Its empty attribute map rejects every attribute, so no attributes are copied to
     * the element.
     */
    protected void appendParams(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(10);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:params action", index,
            "jsp:params", attributeSet);
        String parentTagName = element.getTagName();
        if (!parentTagName.equals("jsp:plugin")) {
            throw new TranslatorException(CLASS,
                MESSAGE_JSP_PARAMS_CANT_BE_CHILD, source
                    .getLineAndOffsetAt(index), path, parentTagName);
        }
        if (source.isChar('>')) {
            Element docElement = document.createElement("jsp:params");
            element.appendChild(docElement);
            source.adjustIndex(1);
            source.setOffset();
            appendElements(path, source, document, docElement);
        } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_JSP_PARAMS,
                source.getLineAndOffsetAt(index), path);
        }
    }

    /**
     * Skips the 12 characters of "jsp:fallback". The parent and body rules match jsp:params, but
     * text is allowed in its body.
     */
    protected void appendFallback(String path, JspSource source,
        Document document, Element element) throws TranslatorException,
        PageEncodingChangedException {
        int index = source.getIndex();
        source.adjustIndex(12);
        AttributeSet attributeSet = getAttributes(path, source, false);
        s_manager.validate(path, source, "jsp:fallback action", index,
            "jsp:fallback", attributeSet);
        String parentTagName = element.getTagName();
        if (!parentTagName.equals("jsp:plugin")) {
            throw new TranslatorException(CLASS,
                MESSAGE_JSP_FALLBACK_CANT_BE_CHILD, source
                    .getLineAndOffsetAt(index), path, parentTagName);
        }
        if (source.isChar('>')) {
            Element docElement = document.createElement("jsp:fallback");
            element.appendChild(docElement);
            source.adjustIndex(1);
            source.setOffset();
            appendElements(path, source, document, docElement);
        } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_JSP_FALLBACK,
                source.getLineAndOffsetAt(index), path);
        }
    }

    protected String canonicalizeURI(String uri) {
        // URIs without a scheme become urn:jsptld: URNs
        if (uri != null && uri.indexOf(":") <= -1) {
            uri = "urn:jsptld:" + uri;
        }
        return uri;
    }

    /**
     * Reads name="value" pairs until the directive or action close, which is left unconsumed. The
     * close is checked both before the first pair and after each one, so a tag with no attributes
     * yields an empty set. Each value must be quoted, with the same quote at both ends and length
     * at least 2. Example: flush="true" reads the raw value "true" with its quotes, length 6,
     * which is stored as true with the index of the name.
     */
    protected AttributeSet getAttributes(String path, JspSource source,
        boolean isDirective) throws TranslatorException {
        AttributeSet attributeSet = new AttributeSet();
        boolean done = false;
        do {
            source.skipWhitespace();
            done = isDirective ? source.isElementClose() : source
                .isActionClose();
            if (!done) {
                int index = source.getIndex();
                String attributeName = source.getAttributeName();
                if (attributeName != null) {
                    source.adjustIndex(attributeName.length());
                    source.skipWhitespace();
                    if (source.isChar('=')) {
                        source.adjustIndex(1);
                        source.skipWhitespace();
                        String attributeValue = source.getAttributeValue();
                        if (attributeValue != null) {
                            int length = attributeValue.length();
                            if (length > 1
                                && this.isQuote(attributeValue.charAt(0))
                                && attributeValue.charAt(length - 1) == attributeValue.charAt(0)  // beginning and end chars are same
                                ) {
                                
                                // Directive values may not contain "<%" or "%>", so a request-time
                                // value in a directive is an invalid value. Action values may, and
                                // unquoteAttribute turns "<%= e %>" into "%= e %".
                                if (!isDirective
                                    || (attributeValue.indexOf("<%") == -1 && attributeValue
                                        .indexOf("%>") == -1)) {
                                    if (!attributeSet.has(attributeName)) {
                                        attributeSet.put(new Attribute(
                                            attributeName, unquoteAttribute(attributeValue),
                                            index));
                                    } else {
                                        throw new TranslatorException(CLASS,
                                            MESSAGE_DUPLICATE_ATTRIBUTE,
                                            attributeValue,
                                            source.getLineAndOffset(), path);
                                    }
                                } else {
                                    throw new TranslatorException(CLASS,
                                        MESSAGE_INVALID_ATTRIBUTE_VALUE,
                                        attributeValue, source
                                            .getLineAndOffset(), path);
                                }
                                // Advances by the raw quoted length, quotes and escapes included,
                                // because the stored value is the unquoted one.
                                source.adjustIndex(length);
                            } else { 
                                throw new TranslatorException(CLASS,
                                    MESSAGE_INVALID_ATTRIBUTE_VALUE,
                                    attributeValue, source.getLineAndOffset(),
                                    path);
                            }
                        } else {
                            throw new TranslatorException(CLASS,
                                MESSAGE_MISSING_ATTRIBUTE_VALUE, source
                                    .getLineAndOffset(), path);
                        }
                    } else {
                        throw new TranslatorException(CLASS,
                            MESSAGE_MISSING_EQUAL, source.getLineAndOffset(),
                            path);
                    }
                } else {
                    throw new TranslatorException(CLASS,
                        MESSAGE_MISSING_ATTRIBUTE_NAME, source
                            .getLineAndOffset(), path);
                }
            }
            done = isDirective ? source.isElementClose() : source
                .isActionClose();
        } while (!done);
        return attributeSet;
    }
    
    private boolean isQuote(char ch) {
        return ch == '\'' || ch == '"';
     }
     

    /**
     * Example: "a %\> b" becomes "a %> b". A lone '%' or backslash stays as it is. Text without
     * the sequence is returned as the same String.
     */
    protected String unquoteScriptingElement(String text) {
        // In declarations, expressions and scriptlets the "%\>" sequence is unquoted to "%>"
        if (text.indexOf("%\\>") >= 0) {
            // unquotes 
            int length = text.length();
            StringBuffer unquoted = new StringBuffer(length);
            for (int i=0; i < length; i++) {
                char ch = text.charAt(i);
                switch (ch) {
                    case  '%': {
                        if (i < length - 2 && text.charAt(i + 1) == '\\' && text.charAt(i + 2) == '>') {
                            unquoted.append("%>");
                            i = i + 2;
                        } else {
                            unquoted.append(ch);
                        }
                        break;
                    }
                    default: {
                       unquoted.append(ch);
                    }    
                }
                
            }
            return unquoted.toString();
        } else {
            return text;
        }
     }
    /**
     * Example: "x <\% y" becomes "x <% y". Any other '<' is copied unchanged.
     */
    protected String unquoteTemplateText(String text) {
       // In template text the "<\%" sequence is unquoted to "<%"
       
       if (text.indexOf("<\\%") >= 0) {
           // unquotes 
           int length = text.length();
           StringBuffer unquoted = new StringBuffer(length);
           for (int i=0; i < length; i++) {
               char ch = text.charAt(i);
               switch (ch) {
                   case  '<': {
                       if (i < length - 2 && text.charAt(i + 1) == '\\' && text.charAt(i + 2) == '%') {
                           unquoted.append("<%");
                           i = i + 2;
                       } else {
                           unquoted.append(ch);
                       }
                       break;
                   }
                   default: {
                      unquoted.append(ch);
                   }    
               }
               
           }
           return unquoted.toString();
       } else {
           return text;
       }
    }

    /**
     * Expects a value starting and ending with the same quote, as getAttributes guarantees. With a
     * backslash present, the loop runs from 1 to length-2, dropping both quotes. It turns \\, \"
     * and \' into the single character, keeps any other backslash, and unquotes "%\>" and "<\%".
     * Example: 'it\'s' becomes it's. Without backslashes only the quotes are removed.
     */
    protected String unquoteAttribute(String quotedValue) {
        String unquotedValue;
        int length = quotedValue.length();
        if (quotedValue.indexOf('\\') > 0) {
            // unquotes 
            length--;
            StringBuffer unquoted = new StringBuffer(length);
            for (int i=1; i < length; i++) {
                char ch = quotedValue.charAt(i);
                switch (ch) {
                    case '\\': {
                        if (i < length -1) {
                            switch (quotedValue.charAt(i + 1)) {
                                case '\\': {
                                    unquoted.append('\\');
                                    i++;
                                    break;
                                }
                                case '"': {
                                   unquoted.append('"');
                                   i++;
                                   break;
                                }    
                                case  '\'': {
                                  unquoted.append('\'');
                                  i++;
                                  break;
                                }    
                                default: {
                                    unquoted.append(ch);
                                    
                                }
                            }
                            
                        } else {
                            unquoted.append(ch);
                        }
                        break;
                    }
                    case  '%': {
                        if (i < length - 2 && quotedValue.charAt(i + 1) == '\\' && quotedValue.charAt(i + 2) == '>') {
                            unquoted.append("%>");
                            i = i + 2;
                        } else {
                            unquoted.append(ch);
                        }
                        break;
                    }
                    case  '<': {
                        if (i < length - 2 && quotedValue.charAt(i + 1) == '\\' && quotedValue.charAt(i + 2) == '%') {
                            unquoted.append("<%");
                            i = i + 2;
                        } else {
                            unquoted.append(ch);
                        }
                        break;
                    }
                    default: {
                       unquoted.append(ch);
                    }    
                }
                
            }
            unquotedValue = unquoted.toString();
        } else {
         // No escapes: only strip the surrounding quotes
         unquotedValue = quotedValue.substring(1,length - 1);
        }
       // Example: "<%= user.getName() %>" becomes "%= user.getName() %", the form
       // Attribute.isRequestTime recognises.
       if (unquotedValue.startsWith("<%=") && unquotedValue.endsWith("%>")) {
           unquotedValue = unquotedValue.substring(1, unquotedValue.length() - 1);
       } 
        return unquotedValue;
        
    }
    /**
     * Same test as Attribute.isRequestTime. "%= x %" is true, while "x %" is false.
     */
    protected boolean isRequestTimeAttribute(String attributeValue) {
        // Request time expression <%= ... %>, stored without the angle brackets
        return attributeValue.startsWith("%=") && attributeValue.endsWith("%");
    }

    public String toString() {
        return getClass().getName();
    }

    /**
     * Null until translate has run. Afterwards it holds the encoding the final pass decoded with.
     */
    public String getPageEncoding() {
        return this.m_pageEncoding;
    }
    
    /**
     * Null until translate has run, ISO-8859-1 unless a contentType charset was adopted.
     */
    public String getCharEncoding() {
        return this.m_charEncoding;
    }

    /**
     * Maps a tag name to its AttributeMap. put with a descriptor creates the map on first use, so
     * only tags without descriptors need put(AttributeMap).
     */
    private static class AttributeManager {

        private HashMap m_maps;

        public AttributeManager() {
            m_maps = new HashMap();
        }

        public int size() {
            return m_maps.size();
        }

        public void clear() {
            m_maps.clear();
        }

        public void put(String tagName, AttributeDescriptor descriptor) {
            AttributeMap map = get(tagName);
            if (map == null) {
                map = new AttributeMap(tagName);
                put(map);
            }
            map.put(descriptor);
        }

        public void put(AttributeMap map) {
            m_maps.put(map.getTagName(), map);
        }

        public AttributeMap get(String tagName) {
            return (AttributeMap) m_maps.get(tagName);
        }

        public boolean has(String tagName) {
            return m_maps.containsKey(tagName);
        }

        public Iterator keys() {
            return m_maps.keySet().iterator();
        }

        /**
         * A tag with no registered map is not checked at all.
         */
        public void validate(String path, JspSource source, String description,
            int index, String tagName, AttributeSet attributeSet)
            throws TranslatorException {
            AttributeMap map = get(tagName);
            if (map != null) {
                map.validate(path, source, description, index, attributeSet);
            }
        }

        public String toString() {
            return getClass().getName() + "[maps=" + m_maps + "]";
        }

    }

    /**
     * Descriptors for one tag, keyed by attribute name.
     */
    private static class AttributeMap {

        private static final String CLASS =
            AttributeMap.class.getName();

        private String m_tagName;

        private HashMap m_descriptors;

        public AttributeMap(String tagName) {
            m_tagName = tagName;
            m_descriptors = new HashMap();
        }

        public String getTagName() {
            return m_tagName;
        }

        public int size() {
            return m_descriptors.size();
        }

        public void clear() {
            m_descriptors.clear();
        }

        public void put(AttributeDescriptor descriptor) {
            m_descriptors.put(descriptor.getName(), descriptor);
        }

        public AttributeDescriptor get(String attributeName) {
            return (AttributeDescriptor) m_descriptors.get(attributeName);
        }

        public boolean has(String attributeName) {
            return m_descriptors.containsKey(attributeName);
        }

        public Iterator keys() {
            return m_descriptors.keySet().iterator();
        }

        /**
         * Two passes run. The first walks the declared descriptors: a given request-time value
         * must be allowed, a given literal must pass isValidValue, and a missing required
         * attribute fails at the tag's index. The second rejects any given attribute without a
         * descriptor, at that attribute's index. Example: flush="<%= f %>" on jsp:include fails as
         * invalidRequestTime, and an extra x on jsp:getProperty fails as invalidAttributeFor.
         */
        public void validate(String path, JspSource source, String description,
            int index, AttributeSet attributeSet) throws TranslatorException {
            String attributeName;
            //Validate required attributes present and values allowed
            Iterator keys = keys();
            while (keys.hasNext()) {
                attributeName = (String) keys.next();
                AttributeDescriptor descriptor = get(attributeName);
                Attribute attribute = (Attribute) attributeSet.get(attributeName);
                if (attribute != null) {
                    if (attribute.isRequestTime()) {
                        if (!descriptor.isRequestTimeAllowed()) {
                            throw new TranslatorException(CLASS,
                                MESSAGE_INVALID_REQUEST_TIME, attributeName, source
                                    .getLineAndOffsetAt(attribute.getIndex()),
                                path, description);
                        }
                    } else {
                        String attributeValue = attribute.getValue();
                        if (!descriptor.isValidValue(attributeValue)) {
                            throw new TranslatorException(CLASS,
                                MESSAGE_INVALID_ATTRIBUTE_VALUE_FOR,
                                    attributeValue, attributeName, source
                                        .getLineAndOffsetAt(attribute
                                            .getIndex()), path);
                        }
                    }
                } else {
                    if (descriptor.isRequired()) {
                        throw new TranslatorException(CLASS,
                            MESSAGE_MISSING_ATTRIBUTE_VALUE_FOR, attributeName, description,
                                source.getLineAndOffsetAt(index), path);
                    }
                }
            }
            //Validate all attributes allowed
            keys = attributeSet.keys();
            while (keys.hasNext()) {
                attributeName = (String) keys.next();
                Attribute attribute = (Attribute) attributeSet.get(attributeName);
                if (!has(attributeName)) {
                    throw new TranslatorException(CLASS,
                        MESSAGE_INVALID_ATTRIBUTE_FOR, attributeName, source
                            .getLineAndOffsetAt(attribute.getIndex()), path,
                        description);
                }
            }
        }

        public String toString() {
            return getClass().getName() + "[descriptors=" + m_descriptors + "]";
        }
    }

    /**
     * Immutable rule for one attribute. A null values array means any literal is accepted.
     */
    private static class AttributeDescriptor {

        private String m_name;

        private boolean m_required;

        private boolean m_requestTimeAllowed;

        private String[] m_values;

        public AttributeDescriptor(String name, boolean required,
            boolean requestTimeAllowed, String[] values) {
            m_name = name;
            m_required = required;
            m_requestTimeAllowed = requestTimeAllowed;
            m_values = values;
        }

        public AttributeDescriptor(String name, boolean required,
            boolean requestTimeAllowed) {
            this(name, required, requestTimeAllowed, null);
        }

        public String getName() {
            return m_name;
        }

        public boolean isRequired() {
            return m_required;
        }

        public boolean isRequestTimeAllowed() {
            return m_requestTimeAllowed;
        }

        /**
         * With no enumerated values every value is valid. Otherwise the match must be exact and
         * case-sensitive, so "True" fails for flush.
         */
        public boolean isValidValue(String value) {
            boolean valid = true;
            if (m_values != null && m_values.length > 0) {
                valid = false;
                for (int i = 0; i < m_values.length && !valid; i++) {
                    valid = m_values[i].equals(value);
                }
            }
            return valid;
        }

        public String toString() {
            return getClass().getName() + "[name=" + getName() + ", required="
                + isRequired() + ", requestTimeAllowed="
                + isRequestTimeAllowed() + "]";
        }

    }

    /**
     * Attribute values by name, plus a key list kept in insertion order, so set copies attributes
     * in source order rather than HashMap order.
     */
    private static class AttributeSet {

        private HashMap m_attributes;

        private ArrayList m_keys;

        public AttributeSet() {
            m_attributes = new HashMap();
            m_keys = new ArrayList();
        }

        public int size() {
            return m_attributes.size();
        }

        public void clear() {
            m_attributes.clear();
            m_keys.clear();
        }

        /**
         * Putting an existing name replaces its value but keeps its first position.
         */
        public void put(Attribute attribute) {
            String attributeName = attribute.getName();
            m_attributes.put(attributeName, attribute);
            if (!m_keys.contains(attributeName)) {
                m_keys.add(attributeName);
            }
        }

        public Attribute get(String name) {
            return (Attribute) m_attributes.get(name);
        }

        public boolean has(String name) {
            return m_attributes.containsKey(name);
        }

        public String value(String name) {
            String value = null;
            Attribute attribute = get(name);
            if (attribute != null) {
                value = attribute.getValue();
            }
            return value;
        }

        public Iterator keys() {
            return m_keys.iterator();
        }

        /**
         * Writes every attribute onto the DOM element in source order, using the stored unquoted
         * values.
         */
        public void set(Element docElement) {
            Iterator keys = keys();
            Attribute attribute;
            while (keys.hasNext()) {
                attribute = get((String) keys.next());
                docElement.setAttribute(attribute.getName(), attribute
                    .getValue());
            }
        }

        public String toString() {
            return getClass().getName() + "[attributes=" + m_attributes + "]";
        }

    }

    /**
     * One parsed attribute; the index is the source position of its name, used to place error
     * messages.
     */
    private static class Attribute {

        private String m_name;

        private String m_value;

        private int m_index;

        public Attribute(String name, String value, int index) {
            m_name = name;
            m_value = value;
            m_index = index;
        }

        public String getName() {
            return m_name;
        }

        public String getValue() {
            return m_value;
        }

        public int getIndex() {
            return m_index;
        }

        /**
         * True for values stored from "<%= ... %>", e.g. "%= x %". Validation uses it to skip the
         * enumerated-value check and apply the request-time rule instead.
         */
        public boolean isRequestTime() {
            return m_value.startsWith("%=") && m_value.endsWith("%");
        }

        public String toString() {
            return getClass().getName() + "[name=" + getName() + ", value="
                + getValue() + ",index=" + getIndex() + "]";
        }

    }
}
