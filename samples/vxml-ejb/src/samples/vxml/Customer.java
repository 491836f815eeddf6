package samples.vxml;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.IVXMLFormat;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The sample IVXMLFormat class: a customer,
 * <code>&lt;Customer&gt;&lt;id/&gt;&lt;name/&gt;&lt;city/&gt;&lt;Order/&gt;...&lt;/Customer&gt;</code>,
 * whose id is its key. Orders to insert, update or delete are related objects, sent as the
 * customer's id with the order.
 */
public class Customer extends XMLObject
{
   public Customer()
   {
      super("Customer");
   }

   public Customer(String id, String name, String city)
   {
      this();
      m_id = id;
      m_name = name;
      m_city = city;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   public void setCity(String city)
   {
      m_city = city;
   }

   /** Names an order to insert with insertRelated. */
   public void insertOrder(Order order)
   {
      m_inserted.addElement(order);
   }

   /** Names an order to update with updateRelated. */
   public void updateOrder(Order order)
   {
      m_updated.addElement(order);
   }

   /** Names an order to delete with deleteRelated. */
   public void deleteOrder(Order order)
   {
      m_deleted.addElement(order);
   }

   public Document getDocument()
   {
      Document doc = newDocument();
      Element root = doc.getDocumentElement();
      add(root, "id", m_id);
      add(root, "name", m_name);
      add(root, "city", m_city);
      for (int i = 0; i < m_orders.size(); i++)
         root.appendChild(doc.importNode(((Order)m_orders.get(i)).getNode(), true));
      return doc;
   }

   public void fromNode(Node node)
   {
      m_id = text(node, "id");
      m_name = text(node, "name");
      m_city = text(node, "city");
      m_orders.clear();
      Vector children = DomUtils.getChildElements((Element)node);
      for (int i = 0; i < children.size(); i++)
      {
         if (((Element)children.get(i)).getTagName().equals("Order"))
         {
            Order order = new Order();
            order.fromNode((Node)children.get(i));
            m_orders.addElement(order);
         }
      }
   }

   public Enumeration getInserted()
   {
      return m_inserted.elements();
   }

   public Enumeration getUpdated()
   {
      return m_updated.elements();
   }

   public Enumeration getDeleted()
   {
      return m_deleted.elements();
   }

   /**
    * @return the customer's id with the order
    */
   public String getUpdateXML(IVXMLFormat related)
   {
      Document doc = newDocument();
      add(doc.getDocumentElement(), "id", m_id);
      doc.getDocumentElement().appendChild(doc.importNode(related.getNode(), true));
      return DomUtils.getNodeText(doc);
   }

   private String m_id;
   private String m_name;
   private String m_city;
   private Vector m_orders = new Vector();
   private Vector m_inserted = new Vector();
   private Vector m_updated = new Vector();
   private Vector m_deleted = new Vector();
}
