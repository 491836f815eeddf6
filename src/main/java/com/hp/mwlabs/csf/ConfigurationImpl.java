/*
 * Holds a service's configuration as a DOM document and gives back both the document and its URI
 * as a URL.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;

import java.net.MalformedURLException;
import java.net.URL;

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

   public URL getURL()
   {
      try
      {
         return m_document.getDocumentURI() != null ? new URL(m_document.getDocumentURI()) : null;
      }
      catch (MalformedURLException e)
      {
         // A URI that java.net.URL rejects, such as a relative one or one with an unknown
         // protocol, gives null, just as a document without a URI does.
         return null;
      }
   }

   private Document m_document;
}
