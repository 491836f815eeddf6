/*
 * Each business method builds Customer objects as keys or changes and passes them to the one
 * VXMLPersistenceManager made in ejbCreate. Most methods then answer by calling find again, so the
 * reply shows the stored state after the change. ejbCreate must run first, because it also maps
 * Customer elements to the Customer class. Orders are never changed through the customer document
 * itself but as related objects queued on a customer that holds only its id.
 */
package samples.vxml;

import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.PersistenceException;
import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.VXMLPersistenceManager;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The VXML sample bean: keeps customers and their orders through a VXMLPersistenceManager,
 * whose element to class mapping gives the Customer class to Customer elements of the
 * output of named filters.
 */
public class CustomersBean implements SessionBean
{
   public void ejbCreate()
   {
      m_manager = new VXMLPersistenceManager();
      m_manager.addElementToClassMapping("Customer", Customer.class);
   }

   public String insert(String id, String name, String city) throws PersistenceException
   {
      m_manager.insert(new Customer(id, name, city));
      return find(id);
   }

   public String find(String id) throws PersistenceException
   {
      // A Customer with only the id set serves as the key, and the found object's toString gives
      // its XML body.
      return m_manager.find(new Customer(id, null, null)).toString();
   }

   public String update(String id, String name, String city) throws PersistenceException
   {
      // A read-modify-write: a null name or city keeps the stored value, because only the given
      // fields are set.
      Customer customer = (Customer)m_manager.find(new Customer(id, null, null));
      if (name != null)
         customer.setName(name);
      if (city != null)
         customer.setCity(city);
      m_manager.update(customer);
      return find(id);
   }

   public String delete(String id) throws PersistenceException
   {
      // Read before deleting, so the reply can show what was removed.
      String deleted = find(id);
      m_manager.delete(new Customer(id, null, null));
      return deleted;
   }

   public String match(String name, String city) throws PersistenceException
   {
      // The customer serves as the example for the default query; its null fields are left out of
      // its document, so only the given name or city appear in it.
      return lines(m_manager.query(VXMLPersistenceManager.DEFAULT_QUERY_METHOD,
         new Customer(null, name, city)));
   }

   public String query(String filter, Hashtable arguments) throws PersistenceException
   {
      // The filter name is prefixed, so a filter byCity runs Customer.byCity.
      return lines(m_manager.query("Customer." + filter, arguments, Customer.class));
   }

   public String addOrder(String id, String no, String item) throws PersistenceException
   {
      Customer customer = new Customer(id, null, null);
      customer.insertOrder(new Order(no, item));
      // The customer holds only its id and the one order queued by insertOrder;
      // Customer.getUpdateXML pairs that id with the order.
      m_manager.insertRelated(customer);
      return find(id);
   }

   public String updateOrder(String id, String no, String item) throws PersistenceException
   {
      Customer customer = new Customer(id, null, null);
      customer.updateOrder(new Order(no, item));
      m_manager.updateRelated(customer);
      return find(id);
   }

   public String removeOrder(String id, String no) throws PersistenceException
   {
      Customer customer = new Customer(id, null, null);
      // The order number alone names the order to remove; the null item is left out of its XML.
      customer.deleteOrder(new Order(no, null));
      m_manager.deleteRelated(customer);
      return find(id);
   }

   private static String lines(Collection customers)
   {
      StringBuffer text = new StringBuffer();
      for (Iterator i = customers.iterator(); i.hasNext();)
         text.append(i.next()).append('\n');
      return text.toString();
   }

   public void setSessionContext(SessionContext context)
   {
   }

   public void ejbRemove()
   {
   }

   public void ejbActivate()
   {
   }

   public void ejbPassivate()
   {
   }

   private VXMLPersistenceManager m_manager;
}
