package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The handle of an EJB object inside the server: it keeps the client reference and gives it back,
 * checked against the remote interface.
 */
public class EjbHandle implements Handle
{
   public static final String CLASS = EjbHandle.class.getName();

   /**
    * @param remoteRef the client reference of the object
    * @param remoteInterface the bean's remote interface
    */
   public EjbHandle(EJBObject remoteRef, Class remoteInterface)
   {
      m_remoteRef = remoteRef;
      m_remoteInterface = remoteInterface;
   }

   public EJBObject getEJBObject() throws RemoteException
   {
      if (m_remoteRef == null || !m_remoteInterface.isInstance(m_remoteRef))
         throw new RemoteException(ResourceManager.formatString(CLASS, "badReference",
            "The handle holds no {0}", m_remoteInterface));
      return m_remoteRef;
   }

   private transient EJBObject m_remoteRef;
   private Class m_remoteInterface;
}
