/*
 * Applies an XSL stylesheet, named by its URI, to a transformable's DOM node and wraps the output
 * in a new DefaultTransformable. Stylesheets are loaded through XSLTResourceFile objects kept per
 * URI, so repeat calls for one URI reuse one resource object. processXSLT builds a Transformer
 * from the stylesheet document and runs it in text mode; errors are printed and yield null.
 */
package com.hp.mw.xtf.transformlets.xslt;

import com.hp.mw.xtf.DefaultTransformable;
import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.util.file.XSLTResourceFile;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XalanXSLTProcessor implements XSLTProcessor {
	/**
	 * Maps each stylesheet URI to its XSLTResourceFile; entries are added on first request and
	 * never removed.
	 */
	private Hashtable m_xsltResourceFiles = new Hashtable();

	public XalanXSLTProcessor() {}

	/**
	 *  @see com.hp.mw.xtf.transformlets.xslt.XSLTProcessor#processXSLT(Transformable, String)  
	 */
	public Transformable processXSLT(
		Transformable tIn,
		String xslSourceFileURI) {

		TransformerFactory factory = TransformerFactory.newInstance();
		
		Document xDoc = getXSL(xslSourceFileURI);
		DOMSource ds = new DOMSource(xDoc);
		Transformer xtor = null;

		try {
			xtor = factory.newTransformer(ds);
			// Text mode serializes the output to a string, so the result carries a string rather
			// than a node; a configuration failure falls through to return null.
			return processTEXTMethod(tIn, xtor);
		} catch (TransformerConfigurationException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	private Transformable processXMLMethod(
		Transformable tIn,
		Transformer xtor) {
		Transformable tOut = null;

		DOMSource src = new DOMSource(tIn.demandNode());
		DOMResult res = new DOMResult();
		try {
			xtor.transform(src, res);
			// The DOMResult's node holds the output tree, so this variant yields a node-based
			// transformable.
			tOut = new DefaultTransformable(res.getNode());
		} catch (TransformerException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return tOut;
	}

	
	private Transformable processHTMLMethod(
		Transformable tIn,
		Transformer xtor) {
		return processTEXTMethod(tIn, xtor);
	}


	private Transformable processTEXTMethod(
		Transformable tIn,
		Transformer xtor) {

		Transformable tOut = null;

		DOMSource src = new DOMSource(tIn.demandNode());
		StringWriter strm = new StringWriter();
		StreamResult sr = new StreamResult(strm);
		try {
			xtor.transform(src, sr);
			// On a transformation error tOut stays null, so callers get null rather than an
			// exception.
			tOut = new DefaultTransformable(strm.toString());
		} catch (TransformerException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

		return tOut;
	}


	private Document getXSL(String xslSourceFileURI) {
		Document xslDoc = null;
		XSLTResourceFile xslFile;
		
		// The document is fetched from the resource object on every call, whether that object was
		// cached or just created.
		if ( (xslFile = (XSLTResourceFile) m_xsltResourceFiles.get(xslSourceFileURI)) != null) {
			xslDoc = xslFile.getDocument();
		}
		else {
			xslFile = new XSLTResourceFile(xslSourceFileURI);
			m_xsltResourceFiles.put(xslSourceFileURI, xslFile);
			xslDoc = xslFile.getDocument();
		} 
		
		return xslDoc;
	}

}
