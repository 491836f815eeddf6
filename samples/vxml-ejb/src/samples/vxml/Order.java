/*
 * Maps an order to and from an Order element with no and item children. A null field is left out
 * when writing, and a missing child reads back as null, so fromNode overwrites both fields.
 */
package samples.vxml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An order of a sample customer: <code>&lt;Order&gt;&lt;no/&gt;&lt;item/&gt;&lt;/Order&gt;</code>,
 * kept inside the customer's document.
 */
public class Order extends XMLObject
{
   public Order()
   {
      super("Order");
   }

   public Order(String no, String item)
   {
      this();
      m_no = no;
      m_item = item;
   }

   public Document getDocument()
   {
      Document doc = newDocument();
      add(doc.getDocumentElement(), "no", m_no);
      add(doc.getDocumentElement(), "item", m_item);
      return doc;
   }

   public void fromNode(Node node)
   {
      m_no = text(node, "no");
      m_item = text(node, "item");
   }

   private String m_no;
   private String m_item;
}
