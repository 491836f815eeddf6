package samples.vxml;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.IVXMLFormat;

import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The sample IVXMLFormat objects' common part: an object is the document its subclass builds
 * ({@link #getDocument()}) and reads back ({@link #fromNode(Node)}); its document type is its
 * root element's name unless one is set.
 */
public abstract class XMLObject implements IVXMLFormat
{
   /**
    * @param root the name of the object's root element
    */
   protected XMLObject(String root)
   {
      m_root = root;
   }

   public Node getNode()
   {
      return getDocument().getDocumentElement();
   }

   public String getXML()
   {
      return DomUtils.getNodeText(getDocument());
   }

   public String getXMLBody()
   {
      return DomUtils.getNodeText(getNode());
   }

   public void setDocType(String docType)
   {
      m_docType = docType;
   }

   public String getDocType()
   {
      return m_docType != null ? m_docType : m_root;
   }

   /** @return null: the manager's request is sent */
   public String getDocMethod()
   {
      return null;
   }

   public void fromDocument(Document document)
   {
      fromNode(document.getDocumentElement());
   }

   public void fromXML(String xmlData)
   {
      try
      {
         fromDocument(DomUtils.parseString(xmlData));
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException(e.toString());
      }
   }

   public Enumeration getInserted()
   {
      return null;
   }

   public Enumeration getUpdated()
   {
      return null;
   }

   public Enumeration getDeleted()
   {
      return null;
   }

   /** @return this object's XML: it has no related objects */
   public String getUpdateXML(IVXMLFormat related)
   {
      return getXML();
   }

   public String toString()
   {
      return getXMLBody();
   }

   /**
    * @return a new document with the object's root element
    */
   protected Document newDocument()
   {
      try
      {
         return DomUtils.parseString("<" + m_root + "/>");
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e.toString());
      }
   }

   /**
    * Appends an element with a text, unless the text is null.
    */
   protected static void add(Element parent, String name, String text)
   {
      if (text != null)
      {
         Element child = parent.getOwnerDocument().createElement(name);
         child.appendChild(parent.getOwnerDocument().createTextNode(text));
         parent.appendChild(child);
      }
   }

   /**
    * @return the text of the first child element with the name, or null
    */
   protected static String text(Node node, String name)
   {
      Element child = DomUtils.getFirstChildElementByTagName((Element)node, name);
      return child != null ? child.getTextContent() : null;
   }

   private String m_root;
   private String m_docType;
}
