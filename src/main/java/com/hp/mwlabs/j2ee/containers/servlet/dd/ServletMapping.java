package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A <code>servlet-mapping</code> element: a URL pattern and the servlet it names.
 */
public class ServletMapping
{
   public static final String CLASS = ServletMapping.class.getName();

   /**
    * @param descriptor the deployment descriptor the mapping belongs to
    * @param element the <code>servlet-mapping</code> element
    */
   public ServletMapping(DeploymentDescriptor descriptor, Element element)
   {
      this(DomUtils.getTextFromTagName(element, "servlet-name"),
         DomUtils.getTextFromTagName(element, "url-pattern"));
   }

   /**
    * @param name the servlet name
    * @param urlPattern the URL pattern
    */
   public ServletMapping(String name, String urlPattern)
   {
      m_name = name;
      m_urlPattern = urlPattern;
   }

   /**
    * @return the name of the mapped servlet
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * @return the URL pattern
    */
   public String getURLPattern()
   {
      return m_urlPattern;
   }

   private String m_name;
   private String m_urlPattern;
}
