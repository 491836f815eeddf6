/*
 * Adds the Never check to entity beans and then hands each call to the Supports setup. The check
 * runs first and asks the transaction manager whether the calling thread already has a
 * transaction. The Supports setup is reached only when the thread has none.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.SystemException;

/**
 * Never for an entity bean: the method runs without a transaction; a client calling in one gets
 * RemoteException (remote) or EJBException (local).
 */
public class Tx_Entity_Never extends Tx_Entity_Supports
{
   /**
    * Used as the ResourceManager key for this class's messages.
    */
   public static final String CLASS = Tx_Entity_Never.class.getName();

   public Tx_Entity_Never()
   {
      // Replaces any code the superclass constructor assigned, because that constructor runs
      // first.
      m_transAttribCode = 5;
   }

   public void setupOps(EjbBeanMarker ejbBean, int interfaceType) throws RemoteException
   {
      boolean haveTx;
      try
      {
         // A SystemException here is reported as a RemoteException, even for local callers.
         haveTx = m_tm.getTransaction() != null;
      }
      catch (SystemException e)
      {
         throw new RemoteException(ResourceManager.formatString(CLASS, "getTxException",
            "getTransaction raised exception {0}", e));
      }
      if (haveTx)
      {
         m_logger.debug("haveTx");
         String message = ResourceManager.getString(CLASS, "txNotAllowed",
            "The method must not be called in a transaction");
         // Types 2 and 4 get an unchecked EJBException. The others get RemoteException.
         if (interfaceType == 2 || interfaceType == 4)
            throw new EJBException(message);
         throw new RemoteException(message);
      }
      // The Supports setup therefore always runs with no transaction on the thread.
      super.setupOps(ejbBean, interfaceType);
   }
}
