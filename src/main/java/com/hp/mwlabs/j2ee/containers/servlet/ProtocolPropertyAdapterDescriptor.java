package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A <code>protocol-property-adapter</code> element: the class that turns a protocol's request
 * properties into the container's, e.g. <code>&lt;protocol-property-adapter protocol="..."
 * class="..."/&gt;</code>.
 */
public class ProtocolPropertyAdapterDescriptor
{
   public static final String CLASS = ProtocolPropertyAdapterDescriptor.class.getName();

   /**
    * @param element the <code>protocol-property-adapter</code> element
    */
   public ProtocolPropertyAdapterDescriptor(Element element)
   {
      m_protocol = DomUtils.getAttributeValue(element, "protocol");
      m_className = DomUtils.getAttributeValue(element, "class");
   }

   /**
    * @return the protocol
    */
   public String getProtocol()
   {
      return m_protocol;
   }

   /**
    * @return the class of the adapter
    */
   public String getClassName()
   {
      return m_className;
   }

   private String m_protocol;
   private String m_className;
}
