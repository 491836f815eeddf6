package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import java.rmi.RemoteException;

import javax.ejb.EJBException;

/**
 * Never transaction attribute handling for a session bean: the method runs without a
 * transaction; a client calling in one gets RemoteException (remote) or EJBException (local).
 */
public class Tx_Session_Never extends Tx_Session_Supports
{
   private static final String CLASS = Tx_Session_Never.class.getName();

   public Tx_Session_Never()
   {
      m_transAttribCode = 5;
   }

   public void setupOps(EjbBeanMarker p_ebm, int p_methClStubType) throws RemoteException
   {
      if (getClientTransaction() != null)
      {
         m_logger.debug("haveTx");
         String message = ResourceManager.getString(CLASS, "txNotAllowed",
            "The method must not be called in a transaction");
         if (p_methClStubType == 2 || p_methClStubType == 4)
            throw new EJBException(message);
         throw new RemoteException(message);
      }
      super.setupOps(p_ebm, p_methClStubType);
   }
}
