package com.hp.mwlabs.as.services.servlet.descriptors;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The <code>access-provider</code> element: the name and class of the sign-in service the
 * container asks, and the element itself as that service's configuration.
 */
public class AccessProviderDescriptor
{
   public static final String CLASS = AccessProviderDescriptor.class.getName();

   /**
    * @param element the <code>access-provider</code> element
    */
   public AccessProviderDescriptor(Element element)
   {
      m_element = element;
      m_name = DomUtils.getAttributeValue(element, "name");
      m_className = DomUtils.getAttributeValue(element, "class");
   }

   /**
    * @return the name of the access provider
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * @return the class of the access provider, or null
    */
   public String getClassName()
   {
      return m_className;
   }

   /**
    * @return the <code>access-provider</code> element
    */
   public Element getElement()
   {
      return m_element;
   }

   private Element m_element;
   private String m_name;
   private String m_className;
}
