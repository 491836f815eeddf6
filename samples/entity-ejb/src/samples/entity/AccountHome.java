/*
 * Remote home through which clients create accounts and find them by id or by owner, each call
 * reaching the matching ejbCreate or ejbFind method of AccountBean.
 */
package samples.entity;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * The home of the bank accounts.
 */
public interface AccountHome extends EJBHome
{
   public Account create(String id, String owner, int balance)
      throws CreateException, RemoteException;

   public Account findByPrimaryKey(String id) throws FinderException, RemoteException;

   public Collection findByOwner(String owner) throws FinderException, RemoteException;
}
