/*
 * Stands in for the XML persistence engine behind VXMLPersistenceManager, which cannot be had:
 * a plain in-memory store of XML documents, one list per document type, shared by the whole
 * server and lost when it stops.
 */
package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Performs one XML persistence request (an action, a document type and a request document) on
 * the documents stored under that type. The first child element of a document is its key.
 * <ul>
 * <li><code>insert</code> stores the request, unless a document with its key is stored;
 *     <code>update</code> replaces the document with the request's key;
 *     <code>delete</code> removes the documents that match the request.</li>
 * <li><code>find</code> and <code>query</code> answer, under an <code>output</code> root, the
 *     documents that match the request: each element the request carries is found in them, with
 *     the same text where the request's has text. A request of type
 *     <code>&lt;type&gt;queryHandler</code> holding a <code>Filter</code> selects the documents of
 *     <code>&lt;type&gt;</code> that have, for each <code>Argument</code>, an element named by the
 *     argument with its value as text (the filter's name only names it).</li>
 * <li><code>insertRelated</code>, <code>updateRelated</code>, <code>deleteRelated</code>: the
 *     request names a stored document by its key; its other child elements are the related
 *     elements to append to that document, to put in place of the child with the same key, or to
 *     remove.</li>
 * </ul>
 * An action that cannot be performed (another action, a key that is stored or missing) makes
 * {@link #execute()} answer false and changes nothing.
 */
public class EjbBeanPersistenceEngine
{
   public static final String CLASS = EjbBeanPersistenceEngine.class.getName();

   /**
    * @param action the request's action
    */
   public void setDocAction(String action)
   {
      m_action = action;
   }

   /**
    * @param docType the type the documents are stored under; null takes the root element's name
    */
   public void setDocType(String docType)
   {
      m_docType = docType;
   }

   /**
    * @param doc the request document
    */
   public void setDoc(Document doc)
   {
      m_doc = doc;
      m_docString = null;
   }

   /**
    * @param docString the request document as XML text
    */
   public void setDocString(String docString)
   {
      m_docString = docString;
      m_doc = null;
   }

   /**
    * @return the answer of the last find or query, else null
    */
   public Document getOutputDocument()
   {
      return m_output;
   }

   /**
    * Performs the request.
    *
    * @return whether it was performed
    * @throws Exception if the request text is not XML
    */
   public boolean execute() throws Exception
   {
      m_output = null;
      Document doc = m_doc != null ? m_doc
         : m_docString != null ? DomUtils.parseString(m_docString) : null;
      if (doc == null || m_action == null)
         return false;
      Element request = doc.getDocumentElement();
      String type = m_docType != null ? m_docType : request.getNodeName();
      boolean done;
      synchronized (s_store)
      {
         done = perform(type, request);
      }
      if (!done)
         s_logger.warn("notPerformed", m_action, type);
      return done;
   }

   private boolean perform(String type, Element request) throws Exception
   {
      if (type.endsWith(QUERY_HANDLER) && (m_action.equals("find") || m_action.equals("query"))
         && DomUtils.getFirstChildElementByTagName(request, "Filter") != null)
      {
         return answer(filter(documents(type.substring(0, type.length() - QUERY_HANDLER.length())),
            DomUtils.getFirstChildElementByTagName(request, "Filter")));
      }
      List docs = documents(type);
      if (m_action.equals("find") || m_action.equals("query"))
         return answer(matching(docs, request));
      if (m_action.equals("delete"))
         return docs.removeAll(matching(docs, request));
      Element stored = withKey(docs, request);
      if (m_action.equals("insert"))
      {
         if (stored != null)
            return false;
         docs.add(copy(request));
         return true;
      }
      if (stored == null)
         return false;
      if (m_action.equals("update"))
      {
         docs.set(docs.indexOf(stored), copy(request));
         return true;
      }
      if (!m_action.equals("insertRelated") && !m_action.equals("updateRelated")
         && !m_action.equals("deleteRelated"))
      {
         return false;
      }
      Vector related = DomUtils.getChildElements(request);
      if (!related.isEmpty())
         related.remove(0);
      Element[] targets = new Element[related.size()];
      for (int i = 0; i < targets.length; i++)
      {
         targets[i] = withKey(DomUtils.getChildElements(stored), (Element)related.get(i));
         if (m_action.equals("insertRelated") ? targets[i] != null : targets[i] == null)
            return false;
      }
      for (int i = 0; i < targets.length; i++)
      {
         Node node = m_action.equals("deleteRelated") ? null
            : stored.getOwnerDocument().importNode((Element)related.get(i), true);
         if (targets[i] == null)
            stored.appendChild(node);
         else if (node == null)
            stored.removeChild(targets[i]);
         else
            stored.replaceChild(node, targets[i]);
      }
      return true;
   }

   /**
    * @return the list of documents (root elements) of a type
    */
   private static List documents(String type)
   {
      List docs = (List)s_store.get(type);
      if (docs == null)
      {
         docs = new ArrayList();
         s_store.put(type, docs);
      }
      return docs;
   }

   /**
    * Makes the output document of a find or query.
    */
   private boolean answer(List found) throws Exception
   {
      m_output = DomUtils.parseString("<output/>");
      for (int i = 0; i < found.size(); i++)
      {
         m_output.getDocumentElement().appendChild(
            DomUtils.cloneNode(m_output, (Node)found.get(i), true));
      }
      return true;
   }

   /**
    * @return the elements of the list that match the request
    */
   private static List matching(List elements, Element request)
   {
      List found = new ArrayList();
      for (int i = 0; i < elements.size(); i++)
      {
         if (matches((Element)elements.get(i), request))
            found.add(elements.get(i));
      }
      return found;
   }

   /**
    * @return whether the element has the request's name and holds each child element of the
    *    request; a request element without children matches any text if it has none, else the
    *    same text
    */
   private static boolean matches(Element element, Element request)
   {
      if (!element.getNodeName().equals(request.getNodeName()))
         return false;
      Vector wanted = DomUtils.getChildElements(request);
      if (wanted.isEmpty())
      {
         String text = request.getTextContent().trim();
         return text.length() == 0 || text.equals(element.getTextContent().trim());
      }
      Vector children = DomUtils.getChildElements(element);
      for (int i = 0; i < wanted.size(); i++)
      {
         boolean found = false;
         for (int j = 0; j < children.size() && !found; j++)
            found = matches((Element)children.get(j), (Element)wanted.get(i));
         if (!found)
            return false;
      }
      return true;
   }

   /**
    * @return the documents that have an element of each argument's name holding its value
    */
   private static List filter(List docs, Element filter)
   {
      List found = new ArrayList();
      Element arguments = DomUtils.getFirstChildElementByTagName(filter, "Arguments");
      Vector args = arguments != null ? DomUtils.getChildElements(arguments) : new Vector();
      for (int i = 0; i < docs.size(); i++)
      {
         Element doc = (Element)docs.get(i);
         boolean all = true;
         for (int j = 0; j < args.size() && all; j++)
         {
            Element arg = (Element)args.get(j);
            all = false;
            NodeList nodes = doc.getElementsByTagName(arg.getAttribute("name"));
            for (int k = 0; k < nodes.getLength() && !all; k++)
               all = nodes.item(k).getTextContent().trim().equals(arg.getAttribute("value"));
         }
         if (all)
            found.add(doc);
      }
      return found;
   }

   /**
    * @return the element of the list with the same name and key (the text of the first child
    *    element, else its own text) as the given one, or null
    */
   private static Element withKey(List elements, Element element)
   {
      String key = key(element);
      for (int i = 0; i < elements.size(); i++)
      {
         Element candidate = (Element)elements.get(i);
         if (candidate.getNodeName().equals(element.getNodeName()) && key.equals(key(candidate)))
            return candidate;
      }
      return null;
   }

   private static String key(Element element)
   {
      Vector children = DomUtils.getChildElements(element);
      if (children.isEmpty())
         return element.getTextContent().trim();
      Element first = (Element)children.get(0);
      return first.getNodeName() + "=" + first.getTextContent().trim();
   }

   /**
    * @return a copy of the element as the root of a document of its own
    */
   private static Element copy(Element element) throws Exception
   {
      Document doc = DomUtils.parseString("<copy/>");
      Node node = DomUtils.cloneNode(doc, element, true);
      doc.replaceChild(node, doc.getDocumentElement());
      return (Element)node;
   }

   private static final String QUERY_HANDLER = "queryHandler";
   /** document type to the list of its documents (root elements) */
   private static final HashMap s_store = new HashMap();
   private static final Logger s_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

   private String m_action;
   private String m_docType;
   private Document m_doc;
   private String m_docString;
   private Document m_output;
}
