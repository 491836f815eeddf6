package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The <code>session-config</code> element.
 */
public class SessionConfiguration
{
   public static final String CLASS = SessionConfiguration.class.getName();

   /**
    * @param element the <code>session-config</code> element
    */
   public SessionConfiguration(Element element)
   {
      String timeout = DomUtils.getTextFromTagName(element, "session-timeout");
      try
      {
         m_timeout = timeout != null ? Integer.parseInt(timeout) : 0;
      }
      catch (NumberFormatException e)
      {
         m_timeout = 0;
      }
   }

   /**
    * @return the session timeout in minutes; 0 or less when none is set
    */
   public int getTimeout()
   {
      return m_timeout;
   }

   private int m_timeout;
}
