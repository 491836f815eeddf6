package samples.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.naming.NamingException;

/**
 * Remote interface of the sample stateless bean.
 */
public interface Greeter extends EJBObject
{
   /** @return the env-entry greeting, a comma and the name */
   String greet(String name) throws RemoteException;

   /** @return the object bound under java:comp/env/name in the bean */
   Object lookup(String name) throws NamingException, RemoteException;

   /** Fails with a system exception. */
   void fail(String message) throws RemoteException;
}
