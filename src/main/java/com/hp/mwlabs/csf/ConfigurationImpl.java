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

   private Document m_document;
}
