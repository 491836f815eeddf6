package com.hp.mw.xtf;

import com.hp.mw.xtf.xml.sax.ImmutableXMLReader;
import com.hp.mw.xtf.xml.sax.ImmutableXMLReaderImpl;
import com.hp.mw.xtf.xml.sax.NodeReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xalan.serialize.Serializer;
import org.apache.xalan.serialize.SerializerFactory;
import org.apache.xalan.templates.OutputProperties;
import org.apache.xml.serializer.ToXMLStream;
import org.apache.xml.utils.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds one XML value in whichever of three forms it was built from. The demand methods convert on
 * first use and cache the result in the matching field, so later calls for that form return the
 * same object and all cached forms are kept together.
 */
public class DefaultTransformable implements Transformable
{
	/* m_node is the value of the transformable.  It is null only if the transformable is created
	 *passing an XML string or an XML reader */
	protected Node m_node = null;
	
	/* m_str is the value of the transformable.  It is null only if the transformable is created
	 *passing a Node or an XML reader */
	protected String m_str ;
	
	/* m_immutableXMLReader is the value of the transformable.  It is null only if the transformable
	 *is created passing a Node or an XML string. */
	protected ImmutableXMLReader m_immutableXMLReader = null;
	
	/**
	 * Constructs a transformable containing a Node
	 *
	 * @param n The Node value of the transformable.  
	 */
	public DefaultTransformable(Node n)
	{
		m_node = n;
	}
	
	/**
	 * Constructs a transformable containing a String
	 *
	 * @param str The String value of the transformable.
	 */
	public DefaultTransformable(String str)
	{
		m_str = str;
	}
	
	/**
	 * Constructs a transformable containing a ImmutableXMLReader
	 *
	 * @param r The ImmutableXMLReader value of the transformable.
	 */
	public DefaultTransformable(ImmutableXMLReader r)
	{
		m_immutableXMLReader = r;
	}
	
	/**
     * Get the value of the transformable as a Node. If value of the transformable is not a Node then
     * a new Node is created from the value of the transformable. If null is returned in any case 
     * the transformation is aborted.
     *
     * @return The Node value of the transformable.  If null is returned then the transformation is 
     * aborted.
     */
	public Node demandNode()
	{
		// Precedence is Node, then reader, then string. If a reader has been cached from the
		// string, the Node is built through that reader rather than by parsing m_str.
		if(m_node!=null)
			return  m_node;
		if(m_immutableXMLReader!=null)
			return immutableXMLReaderToNode();
		if(m_str!=null)
			return StringToNode();
		// Reached only when the constructor argument was null.
		return null;
	}
	
	/**
     * Get the value of the transformable as a Node. If value of the transformable is not a Node then
     * null is returned.
     *
     * @return The Node value of the transformable.  If null is returned then the transformation is
     * aborted.
     */
	public Node requestNode()
	{
		// Never converts. It returns a Node only if one was passed in or demandNode has already
		// cached one.
		return m_node;
	}
	
	/**
	 * Get the value of the transformable as a String.
	 *
	 * @return The String value of the transformable.
	 */
	public String demandString()
	{
		// Precedence is string, then Node, then reader.
		if(m_str!=null)
			return m_str;
		if(m_node!=null)
			return nodeToString();
		if(m_immutableXMLReader!=null)
			return immutableXMLReaderToString();
		return null;
	}
	
	/**
     * Get the value of the transformable as a String. If value of the transformable is not a String 
     * null is returned.
     *
     */
	public String requestString()
	{
		if(m_str!=null)
			return m_str;
		return null;
	}

	 /**
     * Get the value of the transformable as an ImmutableXMLReader
     *
     * @return an ImmutableXMLReader
     */
	public ImmutableXMLReader demandImmutableXMLReader()
	{
		// Precedence is reader, then Node, then string.
		if(m_immutableXMLReader!=null)
			return m_immutableXMLReader;
		if(m_node!=null)
			return nodeToImmutableXMLReader();
		if(m_str!=null)
			return StringToImmutableXMLReader();
		return null;	
	}
	
	
	/**
     * Get the value of the transformable as an ImmutableXMLReader.  If value of the transformable is
     * not an ImmutableXMLReader null is returned.
     *
     * @return an ImmutableXMLReader
     */
	public ImmutableXMLReader requestImmutableXMLReader()
	{
		return m_immutableXMLReader;
	}
	
	/**
	  *Method to create an  ImmutableXMLReader from a Node. It uses APIs provided by com.hp.mw.xtf.xml.sax.
	  *It is called only if m_node is not null and m_immutableXMLReader is null.
	  *
	  *@return ImmutableXMLReader 
	  */
	
	private ImmutableXMLReader nodeToImmutableXMLReader()
	{
		// Cached, so requestImmutableXMLReader returns this reader from now on.
		m_immutableXMLReader = new NodeReader(m_node);
		return m_immutableXMLReader;
	}
	
	 /**
     * Method to create a String from a Node. It uses Serializer provided by Apache Xalan. It is called
     * only if m_node is not null and m_str is null.
     *
     * @return String 
     */
	
	private String nodeToString()
	{
		StringWriter sw = new StringWriter();
		// The default output properties of the "xml" method set the declaration, indentation and
		// encoding of the text.
		Serializer s = SerializerFactory.getSerializer(OutputProperties.getDefaultMethodProperties("xml")); 
		s.setWriter(sw);
			
		try
		{
			// If serialization throws, whatever text was written so far, possibly none, still
			// becomes the cached string.
			s.asDOMSerializer().serialize(m_node); 
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		} 
		m_str = sw.toString();
		try
		{
			// Closing a StringWriter has no effect, and its text was already copied above.
			sw.close();
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		return m_str;
	} 
	
	/**
     * Method to create a String from an ImmutableXMLReader. It uses Serializer provided third
     * party Apache Xalan. It is called only if m_immutableXMLReader is not null and m_str is null.
     *
     * @return String 
     */
	
	private String immutableXMLReaderToString()
	{
		ToXMLStream stx=new ToXMLStream();
		StringWriter sw=new StringWriter();
		stx.setWriter(sw);
		// Each conversion replaces the reader's content handler. The serializer turns the SAX
		// events into XML text in the StringWriter. The Node conversion also calls parse(), so
		// reaching both conversions parses the reader twice.
		m_immutableXMLReader.setContentHandler(stx);
		
		try
	    {
		    m_immutableXMLReader.parse();
	    }
	    catch(IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			// On failure nothing is cached, so a later demandString parses again.
			return null;
		}
		catch(SAXException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
	    	  
	    m_str=sw.toString();
		return m_str;
	}
	
	 /**
     * Method to create a Node from an ImmutableXMLReader. It uses DOMBuilder provided third
     * party Apache Xalan. It is called only if m_immutableXMLReader is not null and m_node is null.
     *
     * @return Node 
     */
	
	private Node immutableXMLReaderToNode()
	{	
		//	Parser to get document for DOMBuilder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		javax.xml.parsers.DocumentBuilder documentBuilder=null;
		
	    try
	    {
		    documentBuilder=factory.newDocumentBuilder();
	    }
	    catch(ParserConfigurationException e)
	    {
	    	System.out.println(e.getMessage());
			e.printStackTrace();
			return null;
	    }
		
	    // An empty document that DOMBuilder fills as events arrive. The Document itself, not its
	    // root element, becomes the cached Node.
	    Document doc = documentBuilder.newDocument();
		
		//	using Apache Xalan DOMBuilder to bulid Node from ImmutableXMLReader
	    DOMBuilder builder = new DOMBuilder(doc);
	    
	    m_immutableXMLReader.setContentHandler(builder);
	    try
	    {
		    m_immutableXMLReader.parse();
	    }
	    catch(IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
		catch(SAXException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			// On failure m_node stays null, so a later demandNode parses again.
			return null;
		}
    	
    	m_node=doc;
    	return m_node;
	}
		
	/**
     * Method to create a Node from a String. It uses a JAXP DocumentBuilder. 
     * It is called only if m_str is not null and both m_node and m_immutableXMLReader are null.
     *
     * @return Node 
     */
	
	private Node StringToNode()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// External general and parameter entities, external DTD loading and XInclude are all
		// turned off for string input. A feature the parser does not know is only reported and
		// does not stop the parse.
		setParserFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setParserFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setParserFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		
		javax.xml.parsers.DocumentBuilder documentBuilder=null;
		
	    try
	    {
		    documentBuilder=factory.newDocumentBuilder();
	    }
	    catch(ParserConfigurationException e)
	    {
		    System.out.println(e.getMessage());
			e.printStackTrace();
	    }
		
	    InputSource inpSrc=new InputSource(new StringReader(m_str));
	    
	    try
	    {
	    	// If parsing throws, m_node stays null and null is returned, which aborts the
	    	// transformation. The next demandNode parses again.
	    	m_node=documentBuilder.parse(inpSrc);
	    }
	    catch(IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		catch(SAXException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		return m_node;
	}
	
	/**
     * Method to create an ImmutableXMLReader from a String. It uses methods provided by 
     * com.hp.mw.xtf.xml.sax It is called only if m_str is not null and both m_immutableXMLReader
     * and m_node are null.
     * 
     *
     * @return ImmutableXMLReader 
     */
	
	private static void setParserFeature(DocumentBuilderFactory factory, String name, boolean value)
	{
		// An unsupported feature name prints its message, and the factory keeps its default for
		// that feature.
		try
		{
			factory.setFeature(name, value);
		}
		catch(ParserConfigurationException e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	private ImmutableXMLReader StringToImmutableXMLReader()
	{
		// Cached, so demandNode will now convert through this reader instead of parsing m_str.
		m_immutableXMLReader=new ImmutableXMLReaderImpl(new InputSource(new StringReader(m_str)));
		return m_immutableXMLReader;
	}
}
