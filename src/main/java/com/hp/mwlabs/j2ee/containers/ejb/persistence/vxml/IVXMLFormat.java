package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An object that renders itself as an XML document and is read back from one; the
 * {@link VXMLPersistenceManager} stores such objects.
 */
public interface IVXMLFormat extends IPersistable
{
   public static final String CLASS = IVXMLFormat.class.getName();

   /** @return the object as a document */
   Document getDocument();

   /** @return the object's root element */
   Node getNode();

   /** @return the object as XML text */
   String getXML();

   /** @return the object as XML text without an XML declaration */
   String getXMLBody();

   /** @param docType the document type the object is stored under */
   void setDocType(String docType);

   /** @return the document type the object is stored under, or null */
   String getDocType();

   /** @return the request to send instead of the manager's, or null */
   String getDocMethod();

   /** Takes its state from a document. */
   void fromDocument(Document document);

   /** Takes its state from an element. */
   void fromNode(Node node);

   /** Takes its state from XML text. */
   void fromXML(String xmlData);

   /** @return the related objects to insert, or null */
   Enumeration getInserted();

   /** @return the related objects to update, or null */
   Enumeration getUpdated();

   /** @return the related objects to delete, or null */
   Enumeration getDeleted();

   /**
    * @param related one of the related objects
    * @return the request that identifies this object and carries the related one
    */
   String getUpdateXML(IVXMLFormat related);
}
