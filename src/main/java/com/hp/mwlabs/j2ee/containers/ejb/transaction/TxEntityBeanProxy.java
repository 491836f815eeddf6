package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.EntityEjbHome;

import java.rmi.RemoteException;

/**
 * Stands for the bean object of one call on an entity until the transaction attribute has set
 * up the call's transaction: only then is the bean object bound, so that it is the one of the
 * primary key in that transaction (a pooled one without key for create, find and home
 * methods).
 */
public class TxEntityBeanProxy implements EjbBeanMarker
{
   public static final String CLASS = TxEntityBeanProxy.class.getName();

   /**
    * @param home the entity's home
    * @param primaryKey the entity's primary key, or null for a bean object without identity
    */
   public TxEntityBeanProxy(EntityEjbHome home, Object primaryKey)
   {
      m_home = home;
      m_primaryKey = primaryKey;
   }

   /**
    * @return the bean object of the call, bound at the first call under the current transaction;
    *    a cached one discarded by an earlier system exception is given up for a new one
    * @throws RemoteException if no bean object can be had
    */
   public synchronized EntityEjbBean getBean() throws RemoteException
   {
      if (m_bean == null)
      {
         if (m_primaryKey == null)
            m_bean = m_home.poolAcquire();
         else
         {
            m_bean = m_home.getInstanceContainerImpl(m_primaryKey);
            if (m_bean.isDiscarded())
            {
               m_home.removeInstanceContainerImpl(m_bean);
               m_bean = m_home.getInstanceContainerImpl(m_primaryKey);
            }
         }
      }
      return m_bean;
   }

   /**
    * @param bean the bean object of the call
    */
   public synchronized void setBean(EntityEjbBean bean)
   {
      m_bean = bean;
   }

   /**
    * @return true once a bean object is bound
    */
   public synchronized boolean isBound()
   {
      return m_bean != null;
   }

   private EntityEjbHome m_home;
   private Object m_primaryKey;
   private EntityEjbBean m_bean;
}
