package com.hp.mwlabs.as.services.servlet.descriptors;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.servlet.LocaleEncodingMapping;
import com.hp.mwlabs.j2ee.containers.servlet.ProtocolPropertyAdapterDescriptor;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The descriptors among the direct children of the servlet service's configuration element:
 * <code>protocol-property-adapter</code>, <code>locale-encoding-mapping</code> and
 * <code>access-provider</code> elements.
 */
public class Descriptors
{
   public static final String CLASS = Descriptors.class.getName();

   /**
    * @param document the servlet service's configuration
    */
   public Descriptors(Document document)
   {
      Vector children = DomUtils.getChildElements(document.getDocumentElement());
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         if ("protocol-property-adapter".equals(child.getTagName()))
            m_adapters.add(new ProtocolPropertyAdapterDescriptor(child));
         else if ("locale-encoding-mapping".equals(child.getTagName()))
            m_mappings.add(new LocaleEncodingMapping(child));
         else if ("access-provider".equals(child.getTagName()) && m_accessProvider == null)
            m_accessProvider = new AccessProviderDescriptor(child);
      }
   }

   /**
    * @return the {@link ProtocolPropertyAdapterDescriptor}s, in document order
    */
   public Enumeration protocolPropertyAdapterDescriptors()
   {
      return m_adapters.elements();
   }

   /**
    * @return the {@link LocaleEncodingMapping}s, in document order
    */
   public Enumeration localeEncodingMappings()
   {
      return m_mappings.elements();
   }

   /**
    * @return the first access provider, or null
    */
   public AccessProviderDescriptor getAccessProviderDescriptor()
   {
      return m_accessProvider;
   }

   private Vector m_adapters = new Vector();
   private Vector m_mappings = new Vector();
   private AccessProviderDescriptor m_accessProvider;
}
