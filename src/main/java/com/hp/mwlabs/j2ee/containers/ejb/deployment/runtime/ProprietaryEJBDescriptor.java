package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A bean's entry in hp-ejb-jar.xml (an <code>enterprise-bean</code> element with the attribute
 * <code>ejb-name</code>) over the defaults of its kind of bean. Its children:
 * <code>jndi-name</code> (the name of the home in the server's naming; the ejb-name by default),
 * <code>property</code> elements (attributes <code>name</code>, <code>value</code>: the
 * container settings) and <code>reference</code> elements (attributes <code>name</code>, an
 * ejb-ref or resource-ref name of the bean, and <code>jndi-name</code>, the home's or the
 * resource's name in the server).
 */
public class ProprietaryEJBDescriptor implements EjbConfiguration, Serializable
{
   public static final String CLASS = ProprietaryEJBDescriptor.class.getName();

   /**
    * @param standard the bean's descriptor from ejb-jar.xml
    * @param enterpriseBean the bean's entry in hp-ejb-jar.xml
    * @param defaults the defaults of each kind of bean, or null
    * @return the bean's configuration
    */
   public static ProprietaryEJBDescriptor newDescriptor(DeploymentDescriptorCommon standard,
      Element enterpriseBean, EjbConfigurationRepository defaults)
   {
      EjbConfiguration kind = null;
      if (defaults != null)
         kind = standard instanceof SessionDescriptor ? defaults.getSessionConfiguration()
            : standard instanceof EntityDescriptor ? defaults.getEntityConfiguration()
            : defaults.getMessageConfiguration();
      return newDescriptor(standard, enterpriseBean,
         kind instanceof ProprietaryEJBDescriptor ? ((ProprietaryEJBDescriptor)kind).m_properties
            : null);
   }

   /**
    * @param standard the bean's descriptor from ejb-jar.xml, or null for a set of defaults
    * @param element the element that holds the settings, or null
    * @param defaults the properties used where the element sets none, or null
    * @return the configuration
    */
   public static ProprietaryEJBDescriptor newDescriptor(DeploymentDescriptorCommon standard,
      Element element, Properties defaults)
   {
      ProprietaryEJBDescriptor descriptor = new ProprietaryEJBDescriptor();
      descriptor.m_properties = new Properties(defaults);
      if (element == null)
         return descriptor;
      descriptor.m_jndiName = DomUtils.getTextFromTagName(element, "jndi-name");
      for (Enumeration e = DomUtils.getChildElements(element).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         String name = DomUtils.getAttributeValue(child, "name");
         if (name == null)
            continue;
         if (child.getNodeName().equals("property"))
            descriptor.m_properties.setProperty(name,
               DomUtils.getAttributeValue(child, "value", ""));
         else if (child.getNodeName().equals("reference"))
            descriptor.m_references.put(name, DomUtils.getAttributeValue(child, "jndi-name"));
      }
      return descriptor;
   }

   /**
    * @return the name of the home in the server's naming, or null for the ejb-name
    */
   public String getJndiName()
   {
      return m_jndiName;
   }

   /**
    * @return the names in the server that the bean's references map to, by reference name
    */
   public Map getReferences()
   {
      return m_references;
   }

   public Object getProperty(String name)
   {
      return m_properties.getProperty(name);
   }

   public boolean getBooleanProperty(String name)
   {
      return Boolean.valueOf(String.valueOf(getProperty(name)).trim()).booleanValue();
   }

   public int getIntProperty(String name)
   {
      return (int)getLongProperty(name);
   }

   public long getLongProperty(String name)
   {
      try
      {
         return Long.parseLong(String.valueOf(getProperty(name)).trim());
      }
      catch (NumberFormatException e)
      {
         return 0;
      }
   }

   private Properties m_properties;
   private String m_jndiName;
   private Map m_references = new HashMap();
}
