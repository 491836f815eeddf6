package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A <code>security-role-ref</code> element: a role name the servlet code uses and the role of
 * the application it links to.
 */
public class SecurityRoleReference
{
   public static final String CLASS = SecurityRoleReference.class.getName();

   /**
    * @param element the <code>security-role-ref</code> element
    */
   public SecurityRoleReference(Element element)
   {
      m_name = DomUtils.getTextFromTagName(element, "role-name");
      m_link = DomUtils.getTextFromTagName(element, "role-link");
   }

   /**
    * @return the role name the servlet code uses
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * @return the linked role, or the role name itself if there is no link
    */
   public String getLink()
   {
      return m_link != null ? m_link : m_name;
   }

   private String m_name;
   private String m_link;
}
