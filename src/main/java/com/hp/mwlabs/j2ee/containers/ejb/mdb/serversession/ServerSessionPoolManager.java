package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

/**
 * Makes the server sessions of a bean's connection consumer, each with a bean of its own (the
 * bean holds the transaction state of its session).
 */
public class ServerSessionPoolManager implements ObjectManager
{
   public static final String CLASS = ServerSessionPoolManager.class.getName();

   /**
    * @param executorManager runs the server sessions
    * @param dd the bean's descriptor
    * @param classLoader the bean's class loader
    * @param configuration the bean's configuration
    * @param application the bean's application
    */
   public ServerSessionPoolManager(ExecutorManager executorManager,
      MessageDrivenEjbDeploymentDescriptor dd, EjbClassLoader classLoader,
      EjbConfiguration configuration, Application application)
   {
      m_executorManager = executorManager;
      m_dd = dd;
      m_classLoader = classLoader;
      m_configuration = configuration;
      m_application = application;
   }

   /**
    * @param pool the pool whose server sessions this manager makes
    */
   public void setObjectPool(ServerSessionObjectPoolService pool)
   {
      m_pool = pool;
   }

   public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException
   {
      try
      {
         ServerSession session = new ServerSession(m_executorManager,
            new MessageEjbBean(m_dd, m_classLoader, m_configuration, m_application), m_pool);
         return new DefaultObjectDescription(session, session.getClass().getName(),
            request.getKey(), 1, 0L);
      }
      catch (RuntimeException e)
      {
         throw new ObjectPoolException(CLASS, "cantCreate", e);
      }
   }

   public boolean checkObject(ObjectPoolEntry entry)
   {
      return true;
   }

   public void destroyObject(ObjectPoolEntry entry)
   {
   }

   private ExecutorManager m_executorManager;
   private MessageDrivenEjbDeploymentDescriptor m_dd;
   private EjbClassLoader m_classLoader;
   private EjbConfiguration m_configuration;
   private Application m_application;
   private ServerSessionObjectPoolService m_pool;
}
