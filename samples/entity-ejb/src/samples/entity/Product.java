package samples.entity;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A product of a catalogue, an entity bean with container-managed persistence.
 */
public interface Product extends EJBObject
{
   public String getName() throws RemoteException;

   public int getPrice() throws RemoteException;

   public void setPrice(int price) throws RemoteException;
}
