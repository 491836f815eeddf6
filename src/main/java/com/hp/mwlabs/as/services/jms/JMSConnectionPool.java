package com.hp.mwlabs.as.services.jms;

import com.hp.mwlabs.common.util.objectpool.ObjectPool;

/**
 * The pool of the container-managed JMS connections; its objects are
 * {@link JMSServiceConnection}s keyed by {@link PoolKey}s.
 */
public class JMSConnectionPool extends ObjectPool
{
   public static final String CLASS = JMSConnectionPool.class.getName();

   public JMSConnectionPool()
   {
      super();
   }
}
