package com.hp.mw.xtf.xml;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the settings of a transformlet from the attributes of its setup element.
 */
public class NodeHandler
{
   public static final String CLASS = NodeHandler.class.getName();

   /**
    * @param node the setup element
    */
   public NodeHandler(Node node)
   {
      m_node = node;
   }

   /**
    * @param name the name of an attribute
    * @return its value, or null when the element has no such attribute
    */
   public String getValueOfNamedAttribute(String name)
   {
      return DomUtils.getAttributeValue((Element) m_node, name);
   }

   private Node m_node;
}
