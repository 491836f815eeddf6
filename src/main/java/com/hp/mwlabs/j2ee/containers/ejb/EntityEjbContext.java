package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.EjbEntitySynchronization;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;

/**
 * The EntityContext of an entity bean instance: the primary key and the client objects of the
 * entity the instance is bound to at the moment.
 */
public class EntityEjbContext extends EjbContext implements EntityContext
{
   public static final String CLASS = EntityEjbContext.class.getName();

   /**
    * @param bean the bean object, or null until hpmw_setEjbObject
    * @param home the bean's home
    * @param sync the bean's entity synchronization, or null
    */
   public EntityEjbContext(EjbBean bean, EjbHome home, EjbEntitySynchronization sync)
   {
      super(bean, home);
      m_sync = sync;
   }

   /**
    * @param allowed false while the container calls the instance without a client
    *    (setEntityContext)
    */
   public void allowSecurityChecks(boolean allowed)
   {
      m_securityChecks = allowed;
   }

   public boolean isCallerInRole(String roleName)
   {
      if (!m_securityChecks)
         throw new LocalizedIllegalStateException(CLASS, "noClient");
      return super.isCallerInRole(roleName);
   }

   public Object getPrimaryKey()
   {
      Object pk = m_ejbObject == null ? null : ((EntityEjbBean)m_ejbObject).hpmw_getPrimaryKey();
      if (pk == null)
         throw new LocalizedIllegalStateException(CLASS, "noIdentity");
      return pk;
   }

   public EJBObject getEJBObject()
   {
      try
      {
         EJBObject object = ((EntityEjbHome)m_home).getRemoteForClient(getPrimaryKey());
         if (object == null)
            throw new LocalizedIllegalStateException(CLASS, "noRemote");
         return object;
      }
      catch (RemoteException e)
      {
         throw new EJBException(e);
      }
   }

   public EJBLocalObject getEJBLocalObject()
   {
      EJBLocalObject object = ((EntityEjbHome)m_home).getLocalForClient(getPrimaryKey());
      if (object == null)
         throw new LocalizedIllegalStateException(CLASS, "noLocal");
      return object;
   }

   private transient EjbEntitySynchronization m_sync;
   private boolean m_securityChecks = true;
}
