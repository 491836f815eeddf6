package com.hp.mw.xtf.transformlets.xsltc.exec;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.xtf.DefaultTransformable;
import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.logging.Logger;
import com.hp.mw.xtf.transformlets.xslt.XSLTStyleSheetsDocHandler;
import com.hp.mw.xtf.transformlets.xslt.XSLTTransformlet;
import com.hp.mw.xtf.transformlets.xsltc.TransletNamer;
import com.hp.mw.xtf.util.file.XMLResourceFile;
import com.hp.mw.xtf.xml.NodeHandler;
import com.hp.mw.xtf.xml.sax.ImmutableXMLReader;

import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.xml.transform.sax.SAXSource;

import org.apache.xalan.xsltc.DOM;
import org.apache.xalan.xsltc.Translet;
import org.apache.xalan.xsltc.TransletException;
import org.apache.xalan.xsltc.dom.XSLTCDTMManager;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xalan.xsltc.runtime.output.TransletOutputHandlerFactory;
import org.apache.xml.serializer.SerializationHandler;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * XSLTCTransformlet is an XSLTTransformlet which performs the transformation
 * with compiled xalan XSLTC translets.
 */
public class XSLTCTransformlet extends XSLTTransformlet
{
    public static final String SETUP_NODE_TRANSLET_DEST_DIR_ATTR_NAME =  "translet-dest-dir";
    public static final String SETUP_NODE_XSLTC_EXECUTOR_ATTR_NAME = "xsltc-executor";
    private ResourceBundle m_rb = ResourceBundle.getBundle("com.hp.mw.xtf.transformlets.xsltc.exec.XSLTCTransformletI18N");

    //SAX properties
    public static final String DECL_HANDLER_PROP =      "http://xml.org/sax/properties/declaration-handler";

    //The saxFeatures
    public static final String SAX_NAMESPACES_FEATURE =         "http://xml.org/sax/features/namespaces";

    //A hashtable mapping XSL stylesheet URLs to their TransletResource
    protected Hashtable m_translets = new Hashtable();

    protected String m_transletDestDirectory = null;

    private String m_xsltcCommand = null;

    protected TransletNamer m_transletNamer = new TransletNamer();

    /**
     * invokeTranslet calls invokeTranslet(transformableInstance, resource) with the
     * TransletResource associated with <code>url</code>, creating and caching
     * that resource if it does not exist yet.
     *
     * @param transformableInstance     The Transformable to transform
     *
     * @param url                       The URL to the XSL document stylesheet
     *
     * @return The transformed Transformable, or null on failure
     *
     * @see #invokeTranslet(com.hp.mw.xtf.Transformable, TransletResource)
     */
    private Transformable invokeTranslet(Transformable transformableInstance, String url) {
	TransletResource res;

	res = (TransletResource)m_translets.get(url);
	// Cache miss: one TransletResource is built per stylesheet URL and reused for every later call
	// with the same URL. The namer is stateful, so setURL must come before the name getters.
	if (res == null) {
	    m_transletNamer.setURL(url);
	    String className = m_transletNamer.getClassName();
	    String packageName = m_transletNamer.getPackageName();

            res = new TransletResource(url, m_xsltcCommand, m_transletDestDirectory, packageName, className);
            m_translets.put(url, res);
	}

	return invokeTranslet(transformableInstance, res);
    }

    /**
     * <code>invokeTranslet()</code> invokes the xalan Translet
     * indicated by the <code>TransletResource</code> instance
     * <code>res</code>. The parameter <code>transformableInstance</code>
     * is transformed.  If the resource has no translet, or the
     * transformation fails, this method returns null.  Otherwise a
     * new Transformable instance holding the transformed content
     * as a string is returned.
     *
     * @param transformableInstance     The Transformable to transform
     *
     * @param res                       Properly initialized TransletResource instance
     *
     * @return The transformed Transformable, or null on failure
     */
    protected Transformable invokeTranslet(Transformable transformableInstance, TransletResource res) {
	// A resource without a translet yields null rather than an exception, the same result as a
	// failed transformation.
	Translet translet = res.getTranslet();


	if (translet == null) {
	    return null;
	}

	try {

            // Build a DOM from the XML source document
            ImmutableXMLReader reader = transformableInstance.demandImmutableXMLReader();
            // If the reader rejects the namespaces feature, this is only logged and parsing still
            // goes ahead.
            try {
                reader.setFeature(SAX_NAMESPACES_FEATURE, true);
            } catch(SAXNotRecognizedException ex) {
                System.out.println(ex.getMessage());
                ex.printStackTrace();
            } catch(SAXNotSupportedException ex) {
                System.out.println(ex.getMessage());
                ex.printStackTrace();
            }
            
            AbstractTranslet at = (AbstractTranslet) translet;
            // The DTM manager parses the reader's own input into the XSLTC DOM, with the ID index
            // when the stylesheet calls id(); the translet then prepares its keys on it.
            DOM dom = (DOM)XSLTCDTMManager.newInstance().getDTM(new SAXSource(reader, new InputSource()), false, null, true, false, at.hasIdCall());
            at.prepassDocument(dom);

            String encoding = at._encoding;
            // If the stylesheet declares no output encoding, the output handler is given UTF-8.
            if (encoding == null) encoding = "UTF-8";
            final StringWriter sw = new StringWriter();

            // Set up the stream output handler, which writes the doctype of the stylesheet's
            // output element itself
            TransletOutputHandlerFactory factory = TransletOutputHandlerFactory.newInstance();
            factory.setOutputType(TransletOutputHandlerFactory.STREAM);
            factory.setEncoding(encoding);
            factory.setOutputMethod(at._method);
            factory.setWriter(sw);
            final SerializationHandler output = factory.getSerializationHandler();

            translet.transform(dom, output);

            // Flush first, so buffered output reaches the StringWriter before its content is read.
            output.flushPending();
            String tmpString = sw.toString();
            sw.close();

            return new DefaultTransformable(tmpString);
        }
        catch(TransletException e) {
            // This can be thrown by the translet during transformation
           System.out.println("Translet Error: "+e.getMessage());
							System.out.println(e.toString());
							e.printStackTrace();
        }
        catch(RuntimeException e) {
           System.out.println("Runtime Error: "+e.getMessage());
							System.out.println(e.toString());
							e.printStackTrace();
        }
        catch (Exception e) {
           e.printStackTrace();
           System.out.println("Error: internal error.");
        }

	// Exception will default here to set the return value to null
	return null;
    }

    /**
     * <code>init()</code> initializes the XSLTCTransformlet instance
     * according to the information in <code>setupNode</code>.
     *
     * @param            setupNode a DOM Node instance containing the XSL stylesheets
     *                   location, the translet destination directory and the
     *                   xsltc executor
     *
     * @param            logger   A Logger instance for logging messages
     */
     public void init(Node setupNode, Logger logger) {
	// The logger is stored first because it is used for the log calls below.
	m_logger = logger;
	NodeHandler nodeHandler = new NodeHandler(setupNode);

	m_logger.log(LogConstants.LOG_LEVEL_FLOW, this+": init() ");

	//Get the URI to the XSL stylesheets configuration
	m_xslStylesheets = nodeHandler.getValueOfNamedAttribute("xsl-stylesheets");

	// The stylesheet configuration file is loaded and parsed here, before the translet directory
	// and the compiler command are read.
	m_XSLTResourceFile = new XMLResourceFile(m_xslStylesheets);

	Object args[] = {this, m_xslStylesheets};
	m_logger.log(LogConstants.LOG_LEVEL_FLOW, MessageFormat.format(m_rb.getString("loadingXSLTConfigFrom"), args));
	m_XSLDocHandler = new XSLTStyleSheetsDocHandler(m_XSLTResourceFile.getDocument());

	//Get the translet destination directory
	m_transletDestDirectory = nodeHandler.getValueOfNamedAttribute(SETUP_NODE_TRANSLET_DEST_DIR_ATTR_NAME);
    
	//Get the command used to run the xsltc compiler
	m_xsltcCommand = nodeHandler.getValueOfNamedAttribute(SETUP_NODE_XSLTC_EXECUTOR_ATTR_NAME);
  }

    
    //Transforms using the translet compiled from the given stylesheet URI
    protected Transformable transform(Transformable transformableInstance, String xslStylesheetsURI) {
    
        // The URI is the cache key in m_translets, so different spellings of one stylesheet get
        // separate resources.
        return invokeTranslet(transformableInstance, xslStylesheetsURI);

    }


     /**
     * <code>destroy()</code> logs a message
     */
     public void destroy() {
     	m_logger.log(LogConstants.LOG_LEVEL_FLOW, this+": destroy()");
     }

}
