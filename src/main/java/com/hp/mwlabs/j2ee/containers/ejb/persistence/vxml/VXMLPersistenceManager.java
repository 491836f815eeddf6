/*
 * Runs insert, update, delete, find, query and related-object operations for IVXMLFormat objects
 * by sending each one to an EjbBeanPersistenceEngine as an XML request, naming an action and a
 * document type. Public entry points first check that the argument implements IVXMLFormat. They
 * then pass through processXMLRequest(IVXMLFormat, ...), which chooses the action, and end in the
 * five-argument processXMLRequest, which configures the engine, runs it and turns any output
 * document into a collection through an XMLOutputHandler. Two maps link "namespace::element" keys
 * and classes, and getElementForClass uses them to name the root element expected in results. One
 * engine instance is created on first use and reconfigured on every call, so all operations on a
 * manager share it.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VXMLPersistenceManager implements IPersistenceManager {

	protected static Logger m_logger =
		LogChannelFactory.getChannel("ejbContainer").getLogger();
	private static final String CLASS = VXMLPersistenceManager.class.getName();

	public static final String DEFAULT_INSERT_METHOD = "insert";
	public static final String DEFAULT_UPDATE_METHOD = "update";
	public static final String DEFAULT_DELETE_METHOD = "delete";
	public static final String DEFAULT_FIND_METHOD = "find";
	public static final String DEFAULT_QUERY_METHOD = "query";
	public static final String DEFAULT_INSERTRELATED_METHOD = "insertRelated";
	public static final String DEFAULT_UPDATERELATED_METHOD = "updateRelated";
	public static final String DEFAULT_DELETERELATED_METHOD = "deleteRelated";
	/**
	 * Joins namespace and element name into one map key; getElementForClass also cuts on it.
	 */
	private static String SEPARATOR = "::";
	private static Class s_interfaceClass = IVXMLFormat.class;

	/**
	 * Maps a "namespace::element" key to the class registered for it.
	 */
	private HashMap m_elementToClassMap = new HashMap();
	/**
	 * Reverse of m_elementToClassMap: holds the full key, not the bare element name, with one key
	 * per class, the latest registered.
	 */
	private HashMap m_classToElementMap = new HashMap();
	/**
	 * Created lazily in the five-argument processXMLRequest and reused by every later request.
	 */
	private transient EjbBeanPersistenceEngine m_persistenceEngine;

	// Must implement the following methods

	/** method executes a valid method
	 *@param methodName - string containing the opetation valid = insert/delete..
	 *@param persObj - an object of a class that implements IPersistable interface
	 */
	public void execute(String methodName, IPersistable persObj)
		throws PersistenceException {
		// Rejects null and non-IVXMLFormat arguments before the cast below can fail.
		check(persObj);

		IVXMLFormat xmlObject = (IVXMLFormat) persObj;
		processXMLRequest(xmlObject, methodName, null);

	}

	/** method will insert an object into storage
	 *@param insert - an object of a class that implements IPersistable interface
	 */
	public void insert(IPersistable insert) throws PersistenceException {
		execute(DEFAULT_INSERT_METHOD, insert);
	}
	/** method will update an object in storage
	 *@param update - an object of a class that implements IPersistable interface
	 */
	public void update(IPersistable update) throws PersistenceException {
		execute(DEFAULT_UPDATE_METHOD, update);
	}

	/** method will delete an object from storage
	 *@param delete - an object of a class that implements IPersistable interface
	 */
	public void delete(IPersistable delete) throws PersistenceException {
		execute(DEFAULT_DELETE_METHOD, delete);
	}

	/** method will perform the insert relationships */
	public void insertRelated(IPersistable insert) throws PersistenceException {
		check(insert);

		IVXMLFormat xmlObject = (IVXMLFormat) insert;
		Enumeration inserted = xmlObject.getInserted();

		// A null or empty enumeration sends nothing to the engine.
		if ((inserted != null) && inserted.hasMoreElements()) {
			processRelatedXMLRequest(
				xmlObject,
				inserted,
				DEFAULT_INSERTRELATED_METHOD,
				null);
		}
	}

	public void updateRelated(IPersistable update) throws PersistenceException {
		check(update);

		IVXMLFormat xmlObject = (IVXMLFormat) update;
		Enumeration updated = xmlObject.getUpdated();

		if ((updated != null) && updated.hasMoreElements()) {
			processRelatedXMLRequest(
				xmlObject,
				updated,
				DEFAULT_UPDATERELATED_METHOD,
				null);
		}
	}

	public void deleteRelated(IPersistable delete) throws PersistenceException {
		check(delete);

		IVXMLFormat xmlObject = (IVXMLFormat) delete;
		Enumeration deleted = xmlObject.getDeleted();

		if ((deleted != null) && deleted.hasMoreElements()) {
			processRelatedXMLRequest(
				xmlObject,
				deleted,
				DEFAULT_DELETERELATED_METHOD,
				null);
		}
	}

	/** method finds an object - throws if none or more than one is found
	 *@param queryTemplate - an object of a class that implements IPersistable interface
	 *@return IPersistable
	 */
	public IPersistable find(IPersistable queryTemplate)
		throws PersistenceException {
		check(queryTemplate);

		String rootEleName = null;
		Class outputClass = null;
		XMLOutputHandler outputHandler = new XMLOutputHandler();

		IVXMLFormat xmlObject = (IVXMLFormat) queryTemplate;
		// After check() this test always holds, so the doc type and runtime class always come from
		// the template.
		if (queryTemplate instanceof IVXMLFormat) {
			rootEleName = xmlObject.getDocType();
			outputClass = xmlObject.getClass();
		}

		if (outputClass == null) {
			outputClass = xmlObject.getClass();
		}

		// Without a doc type, the root element comes from the class mapping or, failing that, the
		// class name.
		if (rootEleName == null) {
			rootEleName = getElementForClass(outputClass);
		}

		outputHandler.setOutputClass(outputClass);
		outputHandler.setBean(xmlObject);
		outputHandler.setRootElement(rootEleName);

		// The template's own doc method, if it has one, overrides "find".
		Collection retColl = processXMLRequest(xmlObject, DEFAULT_FIND_METHOD, outputHandler);

		IPersistable retObj = null;
		// Exactly one result is accepted; a null collection, as when the engine gives no output
		// document, counts as none.
		if ((retColl != null) && (retColl.size() > 0)) {
			if (retColl.size() == 1) {
				retObj = (IPersistable) retColl.iterator().next();
			} else if (retColl.size() > 1) {
				throw new PersistenceException("multiple objects returned");
			}
		} else {
			throw new PersistenceException("No object returned");
		}

		return retObj;
	}

	/** method allows execution of a query
	 *@param queryString - a built query
	 *@param queryTemplate - an object for which to map return values to
	 *@return Collection - could be null
	 */
	public Collection query(String queryString, IPersistable queryTemplate)
		throws PersistenceException {
		check(queryTemplate);

		IVXMLFormat xmlObject = (IVXMLFormat) queryTemplate;
		// The query string becomes the engine action unless the template names its own method.
		return query(queryString, xmlObject);
	}

	public Collection query(String queryString, IVXMLFormat xmlObject)
		throws PersistenceException {

		String rootEleName = null;
		Class outputClass = null;
		XMLOutputHandler outputHandler = new XMLOutputHandler();

		// Unlike find, the template is not run through check(), so a null object fails here with
		// NullPointerException.
		rootEleName = xmlObject.getDocType();
		outputClass = xmlObject.getClass();

		if (rootEleName == null) {
			rootEleName = getElementForClass(outputClass);
		}

		outputHandler.setOutputClass(outputClass);
		outputHandler.setBean(xmlObject);
		outputHandler.setRootElement(rootEleName);

		return processXMLRequest(xmlObject, queryString, outputHandler);
	}

	/** method allows execution of a query where you know the result type
	 */
	public Collection query(
		String queryString,
		Hashtable queryParams,
		Class resultClass)
		throws PersistenceException {

		// Builds a query document from the dotted query name and the parameters; see
		// getQueryXMLObject.
		IVXMLFormat xmlObject =
			getQueryXMLObject(queryString, queryParams, resultClass);
		XMLOutputHandler outputHandler = new XMLOutputHandler();

		outputHandler.setOutputClass(resultClass);
		outputHandler.setRootElement(getElementForClass(resultClass));

		// The built object has no doc method, so the action is always "find"; its doc type is the
		// generated handler element name.
		return processXMLRequest(xmlObject, DEFAULT_FIND_METHOD, outputHandler);
	}

	public Class addElementToClassMapping(
		String elementName,
		Class objectFactory) {

		return addElementToClassMapping(null, elementName, objectFactory);
	}

	/** method creates a mapping between an XML root element and a class. For example:
	 * CustomerBean -> <CreateCustomerBean>
	 */
	public Class addElementToClassMapping(
		String nameSpace,
		String elementName,
		Class objectFactory) {
		// Both the element name and the class are required; either null logs a warning and maps
		// nothing.
		if ((objectFactory == null) || (elementName == null)) {
			m_logger.warn("nullParam");
			return null;
		}

		if (nameSpace == null) {
			nameSpace = "";
		}

		// A class is refused when IVXMLFormat itself is assignable to it, as with IVXMLFormat or
		// Object.
		if (objectFactory.isAssignableFrom(s_interfaceClass)) {
			m_logger.warn(
				"invalidClass",
				objectFactory,
				s_interfaceClass);
			return null;
		}

		// A null namespace and "" give the same key, e.g. "::Customer".
		String key = getKey(nameSpace, elementName);
		Class oldClass = (Class) m_elementToClassMap.get(key);

		m_elementToClassMap.put(key, objectFactory);
		// Re-registering a key with a new class leaves the earlier class's reverse entry in place.
		m_classToElementMap.put(objectFactory, key);

		// Returns the class this key mapped to before, or null for a new key.
		return oldClass;
	}

	public Class getClassForElement(String elementName) {
		return getClassForElement(null, elementName);
	}

	public Class getClassForElement(String nameSpace, String elementName) {
		// Lookups with a null namespace match mappings made with null or "".
		return (Class) m_elementToClassMap.get(getKey(nameSpace, elementName));
	}

	/** method removes association between an element and a class
	 */
	public void removeElementToClassMap(String elementName) {
		removeElementToClassMap(null, elementName);
	}

	public void removeElementToClassMap(String nameSpace, String elementName) {
		String key = getKey(nameSpace, elementName);
		Object value = m_elementToClassMap.get(key);

		// Uses the forward value to find the reverse entry, so it must run before the forward
		// entry is removed; an unmapped key removes nothing.
		m_classToElementMap.remove(value);
		m_elementToClassMap.remove(key);
	}

	public Iterator getMappedElements() {
		return m_elementToClassMap.keySet().iterator();
	}

	private String getKey(String ns, String tag) {
		if (ns == null) {
			ns = "";
		}

		return (ns + SEPARATOR + tag);
	}

	private void check(Object obj) throws PersistenceException {
		if (obj == null) {
			throw new PersistenceException("Null Object!");
		}
		// Accepts any class implementing IVXMLFormat, including QueryXMLObject.
		if (!s_interfaceClass.isAssignableFrom(obj.getClass())) {
			throw new PersistenceException(
				"Invalid class " + obj.getClass().getName());
		}
	}

	/**
	 * Mapped values are full keys, so the text up to and including the first "::" is cut off:
	 * "urn:x::Order" gives "Order" and "::Order" gives "Order"; an unmapped class gives its full name.
	 */
	protected String getElementForClass(Class xmlObjClass) {
		String name = (String) m_classToElementMap.get(xmlObjClass);
		if (name == null && xmlObjClass != null) {
			name = xmlObjClass.getName();
		}

		if (name != null) {
			int idx = name.indexOf(SEPARATOR);
			if (idx >= 0) name = name.substring(idx + SEPARATOR.length());
		}

		return name;
	}

	protected IVXMLFormat getQueryXMLObject(
		String queryString,
		Hashtable params,
		Class resultClass)
		throws PersistenceException {

		if (queryString == null) {
			throw new PersistenceException("null query");
		}

		// The last dot splits the name, so "a.b.byName" gives object "a.b" and filter "byName".
		int dotLocation = queryString.lastIndexOf(".");

		// Rejects a name with no dot (-1) or one starting with a dot (0); a trailing dot gives an
		// empty filter name.
		if (dotLocation < 1) {
			throw new PersistenceException("invalid query string : no object name ");
		}

		String objectName = queryString.substring(0, dotLocation);
		String filterName = queryString.substring(dotLocation + 1);
		// For "Customer.byName" the root element is "CustomerqueryHandler", holding Filter
		// name="byName" and an empty Arguments element.
		String docHandlerName =
			objectName + DEFAULT_QUERY_METHOD + "Handler";
		String docString =
			"<?xml version='1.0'?><" + docHandlerName + "/>";

		Document aDoc = null;
		try {
			aDoc = DomUtils.parseString(docString);
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage());
		}

		Element ele1 = aDoc.getDocumentElement();
		Element ele2 = aDoc.createElement("Filter");
		ele1.appendChild(ele2);
		ele2.setAttribute("name", filterName);
		ele1 = aDoc.createElement("Arguments");
		ele2.appendChild(ele1);

		// A null params table throws NullPointerException here; each key and value must be a
		// String or the casts fail. Argument order follows the Hashtable's enumeration.
		Enumeration enumeration = params.keys();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			String value = (String) params.get(name);

			ele2 = aDoc.createElement("Argument");
			ele2.setAttribute("name", name);
			ele2.setAttribute("value", value);
			ele1.appendChild(ele2);
		}

		// The engine later reads this document as text through QueryXMLObject.getXML.
		return new QueryXMLObject(aDoc);
	}

	/**
	 * A method named by the object itself overrides requestType. With no document, the request
	 * always goes through the XML string.
	 */
	public Collection processXMLRequest(
		IVXMLFormat xmlObject,
		String requestType,
		XMLOutputHandler outputHandler)
		throws PersistenceException {

		String docMethod = null;
		String docType = null;
		if (xmlObject instanceof IVXMLFormat) {
			docMethod = xmlObject.getDocMethod();
			docType = xmlObject.getDocType();
		}

		if (docMethod == null) {
			docMethod = requestType;
		}

		// Even a document-backed object is sent as a string, since the next call passes a null
		// document.
		String xml = xmlObject.getXML();
		return processXMLRequest(
			null,
			xml,
			docType,
			docMethod,
			outputHandler);
	}

	/**
	 * Each related object is sent separately, using XML the parent builds for it and the parent's
	 * doc type. Only the last request's collection is returned; it is null when no related object
	 * was valid, and callers here pass no output handler, so they always get null.
	 */
	protected Collection processRelatedXMLRequest(
		IVXMLFormat xmlObject,
		Enumeration relatedEnum,
		String requestType,
		XMLOutputHandler outputHandler)
		throws PersistenceException {

		Collection retColl = null;
		while (relatedEnum.hasMoreElements()) {
			Object obj = relatedEnum.nextElement();
			// An invalid related object is logged and skipped; the rest are still processed.
			try {
				check(obj);
			} catch (Exception e) {
				m_logger.warn("invalidRelatedObject", obj);
				continue;
			}

			IVXMLFormat related = (IVXMLFormat) obj;
			String xml = xmlObject.getUpdateXML(related);
			retColl =
				processXMLRequest(
					null,
					xml,
					xmlObject.getDocType(),
					requestType,
					outputHandler);
		}

		return retColl;
	}

	protected Collection processXMLRequest(
		Document doc,
		String xml,
		String docType,
		String docMethod,
		XMLOutputHandler outputHandler)
		throws PersistenceException {

		// The engine is shared by all calls on this manager and is not synchronized here.
		if (m_persistenceEngine == null) {
			m_persistenceEngine = new EjbBeanPersistenceEngine();
		}

		// Action and document are set anew on each call; the doc type is only set when one is
		// known.
		m_persistenceEngine.setDocAction(docMethod);
		if (docType != null) {
			m_persistenceEngine.setDocType(docType);
		}

		// A supplied Document takes precedence over the XML string; when both are null no document
		// is set for this call.
		if (doc != null) {
			m_persistenceEngine.setDoc(doc);
		} else if (xml != null) {
			m_persistenceEngine.setDocString(xml);
		}

		Collection retCollection = null;

		try {
			boolean ret = m_persistenceEngine.execute();

			if (ret && outputHandler != null) {
				Document outputDoc = m_persistenceEngine.getOutputDocument();
				if (outputDoc != null) {
					m_logger.info("recievedOutputDoc", outputDoc);
					// The handler fills this new list and may return a different collection, which
					// is the one returned.
					retCollection = new ArrayList();
					retCollection =
						outputHandler.handleDocument(
							outputDoc,
							retCollection);
				}
			} else if (!ret) {
				// This exception is thrown inside the try block, so the catch below wraps it
				// again; callers see the exceptionInPersistence message with this one embedded in
				// it.
				throw new PersistenceException(ResourceManager.formatString(CLASS,
                                                                            "couldNotPerform",
                                                                            "Could not perform persistence method: {0}",
                                                                            docMethod));
			}
		} catch (Exception e) {
			// Every failure, from the engine, the output handler or the check above, reaches the
			// caller as one PersistenceException naming the action.
			throw new PersistenceException(ResourceManager.formatString(CLASS,
                                                                        "exceptionInPersistence",
                                                                        "Exception in persistence method: {0} -- {1}",
                                                                        docMethod,
                                                                        e.toString()));
		}

		return retCollection;
	}

	/**
	 * Wraps a query given as an XML string or a DOM document so it can pass through the
	 * IVXMLFormat path; it names no method and has no related objects.
	 */
	public static class QueryXMLObject
			implements IVXMLFormat, IPersistable {

		/**
		 * Exactly one of m_doc and m_xml is set at construction; m_doc is filled later when the
		 * string is parsed.
		 */
		Document m_doc;
		String m_xml;
		String m_docType;

		public QueryXMLObject(String xmlString) {
			m_xml = xmlString;
			m_doc = null;
			m_docType = null;
		}

		public QueryXMLObject(Document queryDoc) {
			m_doc = queryDoc;
			m_xml = null;
			m_docType = null;
		}

		public Document getDocument() {
			if (m_doc == null && m_xml != null) {
				String xml = getXML();
				// The string is parsed with the XML declaration prepended by getXML.
				try {
					m_doc = DomUtils.parseString(xml);
				} catch (Exception e) {
					// A parse failure is logged at debug level and yields null; m_doc stays unset,
					// so a later call parses again.
					m_logger.debug("exceptionCaught", e);
					return null;
				}
			}

			return m_doc;
		}

		public Node getNode() {
			if (m_doc == null) {
				getDocument();
			}

			// Null when there is no document or the string could not be parsed.
			return (m_doc!=null) ? m_doc.getDocumentElement() : null;
		}

		/**
		 * A stored string gets a version-1.0 declaration prepended; a document is converted
		 * through DomUtils.getNodeText.
		 */
		public String getXML() {
			if (m_xml != null) {
				return("<?xml version='1.0'?>" + m_xml);
			} else if (m_doc != null) {
				return DomUtils.getNodeText(m_doc);
			} else {
				return null;
			}
		}

		/**
		 * Like getXML but without the declaration; for a document only the root element is
		 * converted.
		 */
		public String getXMLBody() {
			if (m_xml != null) {
				return m_xml;
			} else if (m_doc != null) {
				return DomUtils.getNodeText(m_doc.getDocumentElement());
			} else {
				return null;
			}
		}

		public void setDocType(String docType) {
			m_docType = docType;
		}

		/**
		 * An explicit setDocType wins; otherwise the root element name is used, parsing the string
		 * if needed.
		 */
		public String getDocType() {
			if (m_docType != null) {
				return m_docType;
			}

			String retString = null;

			if (m_doc == null && m_xml != null) {
				getDocument();
			}

			if (m_doc != null) {
				Element docEle = m_doc.getDocumentElement();
				if (docEle != null) {
					retString = docEle.getNodeName();
				}
			}

			return retString;
		}

		/**
		 * The from* methods ignore their input, so this object cannot be filled from XML after
		 * construction.
		 */
		public void fromDocument(Document document) {
		}

		public void fromNode(Node node) {
		}

		public void fromXML(String xmlData) {
		}

		/**
		 * Null enumerations make insertRelated, updateRelated and deleteRelated send nothing for
		 * this object.
		 */
		public java.util.Enumeration getInserted() {
			return null;
		}

		public java.util.Enumeration getUpdated() {
			return null;
		}
		public java.util.Enumeration getDeleted() {
			return null;
		}

		/**
		 * Ignores the related object and returns this object's full XML.
		 */
		public String getUpdateXML(IVXMLFormat obj) {
			return getXML();
		}

		/**
		 * Null lets processXMLRequest use the caller's request type as the action.
		 */
		public String getDocMethod() {
			return null;
		}

		public String toString() {
			return "doc:" + m_doc + ",xml:" + m_xml + ";";
		}

	}

}
