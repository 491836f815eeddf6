package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;

import java.rmi.RemoteException;

/**
 * The home of an entity bean with container-managed persistence: its bean objects hand loading,
 * storing, activation, passivation and removal to the home's persistence manager.
 */
public abstract class CMPEntityEjbHome extends EntityEjbHome
{
   public static final String CLASS = CMPEntityEjbHome.class.getName();

   public CMPEntityEjbHome() throws RemoteException
   {
   }

   /**
    * @return the persistence manager of the bean's container-managed fields
    */
   public abstract PersistenceManager getPersistenceManager();
}
