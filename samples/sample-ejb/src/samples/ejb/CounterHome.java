package samples.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the sample stateful bean.
 */
public interface CounterHome extends EJBHome
{
   Counter create(int start) throws CreateException, RemoteException;
}
