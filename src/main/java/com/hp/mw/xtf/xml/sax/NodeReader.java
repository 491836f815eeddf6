package com.hp.mw.xtf.xml.sax;

import java.io.IOException;

import org.apache.xml.utils.TreeWalker;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Replays a DOM node as the SAX events of a namespace-aware parse.
 */
public class NodeReader extends XMLFilterImpl implements ImmutableXMLReader
{
   public static final String CLASS = NodeReader.class.getName();

   /**
    * @param node the node whose events every parse sends
    */
   public NodeReader(Node node)
   {
      m_node = node;
   }

   public void parse() throws IOException, SAXException
   {
      new TreeWalker(getContentHandler()).traverse(m_node);
   }

   /**
    * Replays the node; the argument is not read.
    */
   public void parse(InputSource ignored) throws IOException, SAXException
   {
      parse();
   }

   /**
    * A replay has no parser to set: the events are those of a namespace-aware parse whatever is
    * asked.
    */
   public void setFeature(String name, boolean value)
   {
   }

   private Node m_node;
}
