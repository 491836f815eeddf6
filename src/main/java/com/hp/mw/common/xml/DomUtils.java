package com.hp.mw.common.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.hp.mw.common.lang.LocalizedIllegalStateException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers for reading and writing DOM trees.
 */
public class DomUtils
{
   public static final String CLASS = DomUtils.class.getName();

   /**
    * @param element the element
    * @param name the name of the attribute
    * @return the value of the attribute, or null when the element has none
    */
   public static String getAttributeValue(Element element, String name)
   {
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   /**
    * @param element the element
    * @param name the name of the attribute
    * @param defaultValue what to return when the element has no such attribute
    * @return the value of the attribute, or the default
    */
   public static String getAttributeValue(Element element, String name, String defaultValue)
   {
      String value = getAttributeValue(element, name);
      return value == null ? defaultValue : value;
   }

   /**
    * @param element the parent element
    * @param tagName the tag of the child
    * @return the first child element of the element with the tag, or null
    */
   public static Element getFirstChildElementByTagName(Element element, String tagName)
   {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child instanceof Element && tagName.equals(((Element)child).getTagName()))
            return (Element)child;
      }
      return null;
   }

   /**
    * @param element the parent element
    * @return the child elements of the element, in document order
    */
   public static Vector getChildElements(Element element)
   {
      Vector children = new Vector();
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child instanceof Element)
            children.addElement(child);
      }
      return children;
   }

   /**
    * @param node a document or an element
    * @param tagName the tag of a descendant element
    * @return the trimmed text of the first descendant element with the tag, or null
    */
   public static String getTextFromTagName(Node node, String tagName)
   {
      NodeList nodes = node instanceof Document
         ? ((Document)node).getElementsByTagName(tagName)
         : ((Element)node).getElementsByTagName(tagName);
      if (nodes.getLength() == 0)
         return null;
      return nodes.item(0).getTextContent().trim();
   }

   /**
    * Parses an XML stream. Document types are not loaded.
    *
    * @param in the stream
    * @return the document
    */
   public static Document parse(InputStream in) throws Exception
   {
      return newBuilder().parse(in);
   }

   /**
    * Parses XML text. Document types are not loaded.
    *
    * @param xml the text
    * @return the document
    */
   public static Document parseString(String xml) throws Exception
   {
      return newBuilder().parse(new InputSource(new StringReader(xml)));
   }

   /**
    * @param node a document or an element
    * @return the node written as XML text; only a document gets an XML declaration
    */
   public static String getNodeText(Node node)
   {
      StringWriter writer = new StringWriter();
      try
      {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         if (!(node instanceof Document))
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(new DOMSource(node), new StreamResult(writer));
      }
      catch (Exception e)
      {
         throw new LocalizedIllegalStateException(CLASS, "cannotWrite", e);
      }
      return writer.toString();
   }

   /**
    * @param target the document that will own the copy
    * @param source the node to copy
    * @param deep whether the node's subtree is copied too
    * @return the copy, owned by the target document and not yet placed in it
    */
   public static Node cloneNode(Document target, Node source, boolean deep)
   {
      return target.importNode(source, deep);
   }

   /**
    * @return a namespace-unaware builder that does not load external document types
    */
   private static DocumentBuilder newBuilder() throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
         false);
      return factory.newDocumentBuilder();
   }
}
