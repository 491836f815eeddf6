package com.hp.mwlabs.j2ee.containers.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Makes the client references of entity objects and compares them.
 */
public interface TransportReferenceGenerator
{
   /**
    * @param home the home of the bean
    * @param primaryKey the primary key of the entity
    * @return the client's reference to the entity
    * @throws RemoteException if the reference cannot be made
    */
   public EJBObject getReference(EjbHome home, Object primaryKey) throws RemoteException;

   /**
    * @param reference a client reference
    * @param bean a bean of the container
    * @return true if the reference stands for the bean
    * @throws RemoteException if the reference cannot be read
    */
   public boolean isIdentical(EJBObject reference, EjbBean bean) throws RemoteException;
}
