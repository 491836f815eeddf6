/*
 * Remote home for creating products and finding one by its code, the primary key of ProductBean.
 */
package samples.entity;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * The home of the products.
 */
public interface ProductHome extends EJBHome
{
   public Product create(String code, String name, int price)
      throws CreateException, RemoteException;

   public Product findByPrimaryKey(String code) throws FinderException, RemoteException;
}
