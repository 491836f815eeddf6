package samples.vxml;

import com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.PersistenceException;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

/**
 * Remote interface of the VXML sample bean. Each method answers the XML of the customers it
 * stored or found, one a line.
 */
public interface Customers extends EJBObject
{
   /** Stores a new customer. */
   String insert(String id, String name, String city) throws PersistenceException, RemoteException;

   /** Finds the one customer with the id. */
   String find(String id) throws PersistenceException, RemoteException;

   /** Changes the name and city (where given) of a stored customer. */
   String update(String id, String name, String city) throws PersistenceException, RemoteException;

   /** Deletes the customer with the id. */
   String delete(String id) throws PersistenceException, RemoteException;

   /** The customers with the name and city, where given. */
   String match(String name, String city) throws PersistenceException, RemoteException;

   /** The customers selected by a named filter (Customer.filter) with its arguments. */
   String query(String filter, Hashtable arguments) throws PersistenceException, RemoteException;

   /** Adds an order to a stored customer. */
   String addOrder(String id, String no, String item) throws PersistenceException, RemoteException;

   /** Changes the item of an order of a stored customer. */
   String updateOrder(String id, String no, String item)
      throws PersistenceException, RemoteException;

   /** Removes an order from a stored customer. */
   String removeOrder(String id, String no) throws PersistenceException, RemoteException;
}
