package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.rmi.RemoteException;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Ties a bean to the completion of the transaction it takes part in.
 */
public abstract class EjbSynchronization implements Synchronization
{
   public static final String CLASS = EjbSynchronization.class.getName();

   /**
    * Forgets the transaction the bean took part in.
    */
   public void reset()
   {
      m_beanTx = null;
   }

   /**
    * Registers with the current transaction if the bean has not yet done so.
    *
    * @throws RemoteException if the registration fails
    */
   public abstract void evaluateSynchState() throws RemoteException;

   /**
    * The transaction this object is registered with, or null.
    */
   protected Transaction m_beanTx;
   protected Transaction m_currentTx;
   protected TransactionManager m_tm = ServiceRepository.getTransactionManager();
}
