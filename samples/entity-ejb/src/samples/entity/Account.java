package samples.entity;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A bank account, an entity bean with bean-managed persistence. The deposit methods differ only
 * in their transaction attribute (see ejb-jar.xml).
 */
public interface Account extends EJBObject
{
   public String getOwner() throws RemoteException;

   public int getBalance() throws RemoteException;

   /**
    * Gives the account another owner, in a transaction of its own (RequiresNew).
    */
   public void rename(String owner) throws RemoteException;

   public void deposit(int amount) throws RemoteException;

   public void depositNew(int amount) throws RemoteException;

   public void depositMandatory(int amount) throws RemoteException;

   public void depositNever(int amount) throws RemoteException;

   public void depositNotSupported(int amount) throws RemoteException;

   /**
    * Deposits through the account's own remote object: a loopback call, which the container
    * refuses because the bean is not reentrant.
    */
   public void depositThroughSelf(int amount) throws RemoteException;

   /**
    * Deposits, then fails with a system exception.
    */
   public void depositAndFail(int amount) throws RemoteException;

   /**
    * @return true if the container has activated the instance (passivation enabled)
    */
   public boolean isActivated() throws RemoteException;
}
