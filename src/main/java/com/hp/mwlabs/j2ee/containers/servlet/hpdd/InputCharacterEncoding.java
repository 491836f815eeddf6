package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Represents the <code>input-character-encoding</code> element: <code>&lt;input-character-encoding
 * encoding="..."/&gt;</code>, the encoding of request bodies that name none.
 */
public class InputCharacterEncoding
{
   public static final String CLASS = InputCharacterEncoding.class.getName();

   /**
    * Constructs an unset encoding.
    */
   public InputCharacterEncoding()
   {
   }

   /**
    * @param element the <code>input-character-encoding</code> element
    */
   public InputCharacterEncoding(Element element)
   {
      m_encoding = DomUtils.getAttributeValue(element, "encoding");
   }

   /**
    * @return the encoding; null when unset
    */
   public String getEncoding()
   {
      return m_encoding;
   }

   private String m_encoding;
}
