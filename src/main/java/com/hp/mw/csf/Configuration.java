package com.hp.mw.csf;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * The configuration of one service: its configuration element of the server configuration, as
 * the document element of a document of its own.
 */
public interface Configuration
{
   /**
    * Returns the service's configuration document.
    *
    * @return the document
    * @throws ConfigurationException if the configuration cannot be read
    */
   public Document getDocument() throws ConfigurationException;

   /**
    * @return the location of the server configuration that holds this configuration, or null
    */
   public URL getURL();
}
