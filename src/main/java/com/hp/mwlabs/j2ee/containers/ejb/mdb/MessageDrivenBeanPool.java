/*
 * Pools message-driven bean instances, keyed by BeanPoolKey, on top of the generic ObjectPool, and
 * turns pool exceptions into EjbContainerException. The constructor starts the pool, so it is
 * ready once construction succeeds. Beans are then taken with acquireBean and returned with
 * releaseBean. Eviction by application, or by application plus bean class, destroys the matching
 * pool entries, and the cache limit and idle timeout settings pass straight through to ObjectPool.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntryImpl;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

public class MessageDrivenBeanPool extends ObjectPool
{

   private Logger m_logger =
      LogChannelFactory.getChannel("ejbContainer").getLogger();

   private static final String CLASS =
      MessageDrivenBeanPool.class.getName();

   public MessageDrivenBeanPool(ObjectManager manager)
      throws EjbContainerException
   {
      super(manager);
      // Set before start() so the setting is in place for the pool's whole life.
      setCheckOnRelease(true);
      try {
        start();
      }
      catch (ObjectPoolException e) {
         throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantStartPool", e.toString()));
      }
   }

   /**
    * The key selects beans of one class; when a new bean must be created,
    * MessageDrivenBeanPoolManager casts the request key to BeanPoolKey and the owner to
    * MessageEjbBean.
    */
   public Object acquireBean(BeanPoolKey key, MessageEjbBean bean)
      throws EjbContainerException {
      try {
	 //acquire one bean from the pool, i.e., a bean that has 'key'
	 //as a BeanPoolKey
	 return acquire(bean, null, key, -1L);
      }
      catch (ObjectPoolException oe) {
	 throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantAcquireBean", oe.toString()));
      }
   }

   /*
    * Release a bean back into the pool
    */
   public void releaseBean(Object bean) throws EjbContainerException {
      // If release fails, the bean is flagged invalid before the exception is rethrown, so the
      // failure is recorded on the bean itself.
      try {
	 //put the bean back into the pool
	 release(bean);
      }
      catch (ObjectPoolException oe) {
         ((MessageDrivenBeanAdapter)bean).setValid(false);
         throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantRelease", oe.toString()));
      }
   }

   public void setMaxBeansCachedLimit(int maxBeanCount) {
      setCacheLimit(maxBeanCount);
   }

   public int getMaxBeansCachedLimit() {
      return getCacheLimit();
   }

   public void setBeanIdleTimeout(long timeout) {
      setIdleTimeout(timeout);
   }

   public int getBeanIdleTimeout() {
      // The cast narrows the long idle timeout to int.
      return (int) getIdleTimeout();
   }

   public void evictBeansInApplication(String applicationName) throws EjbContainerException {
      // The first entry that fails to be destroyed stops the loop with an exception, so later
      // matching entries stay in the pool.
      Object[] entries = getEntries();

      if (entries != null) {
         for (int i = 0; i < entries.length; i++) {
            ObjectPoolEntryImpl poolEntry = (ObjectPoolEntryImpl) entries[i];

            ContainerMessageBean bean = (ContainerMessageBean) poolEntry.getObject();

            // Application names must match exactly, and every pooled object is cast to
            // ContainerMessageBean.
            if (bean.getApplicationName().equals(applicationName)) {
               try {
                  destroyEntry(poolEntry);
               }
               catch (ObjectPoolException e) {
                  m_logger.warn("cantDestroyPoolEntry", e.toString());
                  throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantDestroyPoolEntry", e.toString()));
               }
            }
         }
      }
   }

      public void evictBeanByType(MessageEjbBean messageBean) throws EjbContainerException {
         Object[] beans = getObjects();

         if (beans != null) {
            for (int i = 0; i < beans.length; i++) {
               ContainerMessageBean bean = (ContainerMessageBean) beans[i];

               // A bean is evicted only when both its application name and its key's class name
               // match the given bean's application and ejb-class type name, so the same class
               // deployed in another application stays pooled.
               if (bean.getApplicationName().equals(messageBean.getApplication().getApplicationName()) &&
                   bean.getKey().getClassName().equals(messageBean.getDeploymentDescriptor().getTypeName())) {
                   try {
                     // Looks up the pool entry for the bean object. Any failure, including one
                     // from the lookup, is logged and rethrown, which stops the loop.
                     destroyEntry(getEntry(bean));
                   }
                   catch (Exception e) {
                     m_logger.warn("cantDestroyPoolEntry", e.toString());
                     throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantDestroyPoolEntry", e.toString()));
                   }
               }
            }
         }
      }
}
