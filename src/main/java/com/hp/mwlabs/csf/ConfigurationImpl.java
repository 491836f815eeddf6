package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;

import org.w3c.dom.Document;

/**
 * A service's configuration held as a DOM document.
 */
public class ConfigurationImpl implements Configuration
{
   /**
    * @param document the configuration document
    */
   public ConfigurationImpl(Document document)
   {
      m_document = document;
   }

   public Document getDocument()
   {
      return m_document;
   }

   public java.net.URL getURL()
   {
      try
      {
         return m_document.getDocumentURI() != null ? new java.net.URL(m_document.getDocumentURI()) : null;
      }
      catch (java.net.MalformedURLException e)
      {
         return null;
      }
   }

   private Document m_document;
}
