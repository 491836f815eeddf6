package samples.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the sample stateless bean.
 */
public interface GreeterHome extends EJBHome
{
   Greeter create() throws CreateException, RemoteException;
}
