package samples.vxml;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the VXML sample bean.
 */
public interface CustomersHome extends EJBHome
{
   Customers create() throws CreateException, RemoteException;
}
