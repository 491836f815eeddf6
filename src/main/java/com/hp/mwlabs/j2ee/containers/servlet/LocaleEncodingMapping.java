package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A <code>locale-encoding-mapping</code> element: the response encoding for a locale, e.g.
 * <code>&lt;locale-encoding-mapping language="ja" encoding="Shift_JIS"/&gt;</code>.
 */
public class LocaleEncodingMapping
{
   public static final String CLASS = LocaleEncodingMapping.class.getName();

   /**
    * @param element the <code>locale-encoding-mapping</code> element
    */
   public LocaleEncodingMapping(Element element)
   {
      m_language = DomUtils.getAttributeValue(element, "language");
      m_country = DomUtils.getAttributeValue(element, "country");
      m_encoding = DomUtils.getAttributeValue(element, "encoding");
   }

   /**
    * @return the language, or null
    */
   public String getLanguage()
   {
      return m_language;
   }

   /**
    * @return the country, or null
    */
   public String getCountry()
   {
      return m_country;
   }

   /**
    * @return the encoding
    */
   public String getEncoding()
   {
      return m_encoding;
   }

   /**
    * @return the key under which a response looks the mapping up:
    *         <code>language_country</code>, or <code>language_</code> without a country
    */
   public String getKey()
   {
      return m_language + "_" + (m_country != null ? m_country : "");
   }

   private String m_language;
   private String m_country;
   private String m_encoding;
}
