package samples.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the sample bean-managed-transaction bean.
 */
public interface TellerHome extends EJBHome
{
   Teller create() throws CreateException, RemoteException;
}
