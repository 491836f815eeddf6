package samples.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the sample bean-managed-transaction bean.
 */
public interface Teller extends EJBObject
{
   /**
    * Begins a transaction, increments the counter in it and commits or rolls it back.
    *
    * @return the counter's committed value afterwards
    */
   int increment(Counter counter, boolean commit) throws RemoteException;

   /** Begins a transaction and returns without ending it. */
   void leaveOpen() throws RemoteException;

   /** Begins a transaction and fails with a system exception. */
   void failInTransaction() throws RemoteException;
}
