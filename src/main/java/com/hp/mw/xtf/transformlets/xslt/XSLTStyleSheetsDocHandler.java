package com.hp.mw.xtf.transformlets.xslt;

import com.hp.mw.common.xml.DomUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stylesheet configuration of an XSL transformlet: a root whose
 * <code>stylesheet name= uri=</code> children give the stylesheet of each sheet name.
 */
public class XSLTStyleSheetsDocHandler
{
   public static final String CLASS = XSLTStyleSheetsDocHandler.class.getName();

   /**
    * @param document the configuration, or null for none
    */
   public XSLTStyleSheetsDocHandler(Document document)
   {
      Vector children = document != null ? DomUtils.getChildElements(document.getDocumentElement()) : new Vector();
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         m_uris.put(child.getAttribute("name"), child.getAttribute("uri"));
      }
   }

   /**
    * @param sheetName the name a step gives
    * @return the URI of its stylesheet, or null
    */
   public String getStyleSheetURI(String sheetName)
   {
      return sheetName == null ? null : (String)m_uris.get(sheetName);
   }

   private Hashtable m_uris = new Hashtable();
}
