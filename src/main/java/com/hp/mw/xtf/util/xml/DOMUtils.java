package com.hp.mw.xtf.util.xml;

import com.hp.mw.common.util.ResourceManager;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses and compares the documents of the transformation framework.
 */
public class DOMUtils
{
   public static final String CLASS = DOMUtils.class.getName();

   /**
    * @param xml the text of a document
    * @return the namespace-aware document, or null when the text is null or does not parse
    */
   public Document XMLStringToDoc(String xml)
   {
      if (xml == null)
         return null;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      }
      catch (Exception e)
      {
         System.out.println(ResourceManager.formatString(CLASS, "notParsed", e.getMessage()));
         return null;
      }
   }

   /**
    * @return whether the two nodes are the same tree
    */
   public boolean compare(Node node1, Node node2)
   {
      return node1.isEqualNode(node2);
   }
}
