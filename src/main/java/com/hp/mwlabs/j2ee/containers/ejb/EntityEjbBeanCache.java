package com.hp.mwlabs.j2ee.containers.ejb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Transaction;

/**
 * The entity bean objects in use, by transaction and primary key: within one transaction a
 * primary key has one bean object. The null transaction (calls without a transaction) is a key
 * like any other.
 */
public class EntityEjbBeanCache
{
   public static final String CLASS = EntityEjbBeanCache.class.getName();

   public EntityEjbBeanCache()
   {
   }

   /**
    * @param tx the transaction, or null
    * @param pk the primary key
    * @param bean the bean object bound to the key in the transaction
    */
   public synchronized void put(Transaction tx, Object pk, EntityEjbBean bean)
   {
      Map beans = (Map)m_transactions.get(tx);
      if (beans == null)
      {
         beans = new HashMap();
         m_transactions.put(tx, beans);
      }
      beans.put(pk, bean);
   }

   /**
    * @return the bean object of the key in the transaction, or null
    */
   public synchronized EntityEjbBean get(Transaction tx, Object pk)
   {
      Map beans = (Map)m_transactions.get(tx);
      return beans == null ? null : (EntityEjbBean)beans.get(pk);
   }

   /**
    * @return the bean object that was bound to the key in the transaction, or null
    */
   public synchronized EntityEjbBean remove(Transaction tx, Object pk)
   {
      Map beans = (Map)m_transactions.get(tx);
      if (beans == null)
         return null;
      EntityEjbBean bean = (EntityEjbBean)beans.remove(pk);
      if (beans.isEmpty())
         m_transactions.remove(tx);
      return bean;
   }

   /**
    * @return a copy of the bean objects of the transaction, or null if it has none
    */
   public synchronized Collection getEntityBeans(Transaction tx)
   {
      Map beans = (Map)m_transactions.get(tx);
      if (beans == null)
         return null;
      Collection copy = new ArrayList();
      for (Iterator it = beans.values().iterator(); it.hasNext();)
         copy.add(it.next());
      return copy;
   }

   private Map m_transactions = new HashMap();
}
