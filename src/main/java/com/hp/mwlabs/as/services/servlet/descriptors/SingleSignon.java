package com.hp.mwlabs.as.services.servlet.descriptors;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The <code>single-sign-on</code> element: <code>&lt;single-sign-on enabled="true"/&gt;</code>
 * makes the web applications share one sign-on session.
 */
public class SingleSignon
{
   public static final String CLASS = SingleSignon.class.getName();

   /**
    * @param element the <code>single-sign-on</code> element; enabled unless its
    *        <code>enabled</code> attribute says otherwise
    */
   public SingleSignon(Element element)
   {
      this(Boolean.valueOf(DomUtils.getAttributeValue(element, "enabled", "true")).booleanValue());
   }

   /**
    * @param enabled whether single sign-on is enabled
    */
   public SingleSignon(boolean enabled)
   {
      m_enabled = enabled;
   }

   /**
    * @return whether single sign-on is enabled
    */
   public boolean getEnabled()
   {
      return m_enabled;
   }

   private boolean m_enabled;
}
