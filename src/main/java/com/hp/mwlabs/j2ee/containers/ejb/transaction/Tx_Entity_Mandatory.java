/*
 * Adds the Mandatory check to entity beans and then hands each call to the Supports setup. The
 * check asks the transaction manager about the calling thread's transaction before any bean work
 * starts. It must run first, because setupOps delegates to the superclass only after the check has
 * passed.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import java.rmi.RemoteException;

import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

/**
 * Mandatory for an entity bean: the client must call in a transaction, which the method joins;
 * without one a remote client gets TransactionRequiredException and a local one
 * TransactionRequiredLocalException.
 */
public class Tx_Entity_Mandatory extends Tx_Entity_Supports
{
   /**
    * Used as the ResourceManager key for this class's messages.
    */
   public static final String CLASS = Tx_Entity_Mandatory.class.getName();

   public Tx_Entity_Mandatory()
   {
      // Replaces any code the superclass constructor assigned, because that constructor runs
      // first.
      m_transAttribCode = 4;
   }

   public void setupOps(EjbBeanMarker ejbBean, int interfaceType) throws RemoteException
   {
      boolean noTx;
      try
      {
         // A SystemException from the transaction manager becomes a RemoteException for every
         // interface type, local ones included.
         noTx = m_tm.getTransaction() == null;
      }
      catch (SystemException e)
      {
         throw new RemoteException(ResourceManager.formatString(CLASS, "getTxException",
            "getTransaction raised exception {0}", e));
      }
      if (noTx)
      {
         m_logger.debug("noTx");
         String message = ResourceManager.getString(CLASS, "txRequired",
            "The method must be called in a transaction");
         // Interface types 2 and 4 are the ones that get the local exception. Every other type
         // gets TransactionRequiredException.
         if (interfaceType == 2 || interfaceType == 4)
            throw new TransactionRequiredLocalException(message);
         throw new TransactionRequiredException(message);
      }
      // Reached only when a transaction is present, so the Supports setup runs inside it.
      super.setupOps(ejbBean, interfaceType);
   }
}
