package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRolledbackException;

/**
 * A transaction attribute of a bean method: what the container does with the transactions
 * before the method ({@link #setupOps}), after it ({@link #commitOps}) and when it fails with a
 * system exception ({@link #rollbackOps}). The interface types: 1 remote, 2 local, 3 remote
 * home, 4 local home.
 */
public abstract class TransactionAttribute
{
   public static final String CLASS = TransactionAttribute.class.getName();

   /**
    * @param name NotSupported, Supports, Required, RequiresNew, Mandatory, Never or BeanManaged
    * @param isSession true for the session bean attribute, false for the entity bean one
    * @return a new attribute object
    * @throws Exception if the name is none of these (BeanManaged is for session beans only)
    */
   public static TransactionAttribute getTransactionObject(String name, boolean isSession)
      throws Exception
   {
      if (name.equals("NotSupported"))
         return isSession ? (TransactionAttribute)new Tx_Session_NotSupported()
            : new Tx_Entity_NotSupported();
      if (name.equals("Supports"))
         return isSession ? (TransactionAttribute)new Tx_Session_Supports()
            : new Tx_Entity_Supports();
      if (name.equals("Required"))
         return isSession ? (TransactionAttribute)new Tx_Session_Required()
            : new Tx_Entity_Required();
      if (name.equals("RequiresNew"))
         return isSession ? (TransactionAttribute)new Tx_Session_RequiresNew()
            : new Tx_Entity_RequiresNew();
      if (name.equals("Mandatory"))
         return isSession ? (TransactionAttribute)new Tx_Session_Mandatory()
            : new Tx_Entity_Mandatory();
      if (name.equals("Never"))
         return isSession ? (TransactionAttribute)new Tx_Session_Never() : new Tx_Entity_Never();
      if (name.equals("BeanManaged") && isSession)
         return new Tx_Session_BeanManaged();
      throw new LocalizedIllegalArgumentException(CLASS, "unknownAttribute");
   }

   public abstract void setupOps(EjbBeanMarker bean, int intf) throws RemoteException;

   public abstract void commitOps(EjbBeanMarker bean) throws RemoteException;

   public abstract void rollbackOps(EjbBeanMarker bean, Throwable problem, int intf)
      throws RemoteException;

   /**
    * Marks a transaction for rollback; a null transaction is ignored.
    *
    * @param tx the transaction, or null
    * @param cause the failure that dooms it
    * @param intf the interface type of the call
    * @throws SystemException if the transaction cannot be marked
    */
   protected void setRollbackOnly(Transaction tx, Throwable cause, int intf)
      throws SystemException
   {
      if (tx != null)
         tx.setRollbackOnly();
   }

   /**
    * Throws a system exception to the client in the form its interface expects: to a remote
    * client a RemoteException (TransactionRolledbackException if the transaction it called in is
    * marked for rollback), to a local one an EJBException (TransactionRolledbackLocalException).
    *
    * @param problem the system exception
    * @param intf the interface type of the call
    * @throws RemoteException to a remote client
    */
   protected void rethrowException(Throwable problem, int intf) throws RemoteException
   {
      boolean rolledBack = false;
      try
      {
         rolledBack = m_tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
      }
      catch (SystemException e)
      {
      }
      String message = ResourceManager.formatString(CLASS, "systemException",
         "The bean method failed: {0}", problem.toString());
      if (intf == 2 || intf == 4)
      {
         if (problem instanceof EJBException && !rolledBack)
            throw (EJBException)problem;
         Exception cause = problem instanceof Exception ? (Exception)problem
            : new EJBException(problem.toString());
         if (rolledBack)
            throw new TransactionRolledbackLocalException(message, cause);
         throw new EJBException(message, cause);
      }
      if (problem instanceof RemoteException && !rolledBack)
         throw (RemoteException)problem;
      if (rolledBack)
      {
         TransactionRolledbackException rolled = new TransactionRolledbackException(message);
         rolled.detail = problem;
         throw rolled;
      }
      throw new RemoteException(message, problem);
   }

   public String toString()
   {
      return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
   }

   /**
    * 0 NotSupported, 1 Supports, 2 Required, 3 RequiresNew, 4 Mandatory, 5 Never, 6 BeanManaged.
    */
   protected int m_transAttribCode;
   protected transient javax.transaction.TransactionManager m_tm =
      ServiceRepository.getTransactionManager();
}
