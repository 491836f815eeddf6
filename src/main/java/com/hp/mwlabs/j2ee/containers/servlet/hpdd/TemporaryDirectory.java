package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Represents the <code>temp-directory</code> element: <code>&lt;temp-directory
 * path="..."/&gt;</code>.
 */
public class TemporaryDirectory
{
   public static final String CLASS = TemporaryDirectory.class.getName();

   /**
    * Constructs an unset temporary directory.
    */
   public TemporaryDirectory()
   {
   }

   /**
    * @param element the <code>temp-directory</code> element
    */
   public TemporaryDirectory(Element element)
   {
      m_path = DomUtils.getAttributeValue(element, "path");
   }

   /**
    * @return the path of the directory; null when unset
    */
   public String getTempDirectory()
   {
      return m_path;
   }

   private String m_path;
}
