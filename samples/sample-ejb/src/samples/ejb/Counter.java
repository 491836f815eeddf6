package samples.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the sample stateful bean.
 */
public interface Counter extends EJBObject
{
   /** Adds one in the caller's transaction, or in a new one (Required). */
   int increment() throws RemoteException;

   /** Adds one in a transaction of its own (RequiresNew). */
   int incrementNew() throws RemoteException;

   /** Adds one, marks the transaction for rollback and throws CounterException (Required). */
   int incrementAndFail() throws CounterException, RemoteException;

   /** @return the value, committed or not (Supports) */
   int getValue() throws RemoteException;

   /** @return the value of the last committed transaction (Mandatory) */
   int getCommitted() throws RemoteException;
}
