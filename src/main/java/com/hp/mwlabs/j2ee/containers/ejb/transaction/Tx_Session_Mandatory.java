package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import java.rmi.RemoteException;

import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.TransactionRequiredException;

/**
 * Mandatory transaction attribute handling for a session bean: the client must call in a
 * transaction, which the method joins; without one a remote client gets
 * TransactionRequiredException and a local one TransactionRequiredLocalException.
 */
public class Tx_Session_Mandatory extends Tx_Session_Supports
{
   private static final String CLASS = Tx_Session_Mandatory.class.getName();

   public Tx_Session_Mandatory()
   {
      m_transAttribCode = 4;
   }

   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType) throws RemoteException
   {
      if (getClientTransaction() == null)
      {
         m_logger.debug("noTx");
         String message = ResourceManager.getString(CLASS, "txRequired",
            "The method must be called in a transaction");
         if (p_methClStubType == 2 || p_methClStubType == 4)
            throw new TransactionRequiredLocalException(message);
         throw new TransactionRequiredException(message);
      }
      super.setupOps(p_ebm, p_methClStubType);
   }
}
