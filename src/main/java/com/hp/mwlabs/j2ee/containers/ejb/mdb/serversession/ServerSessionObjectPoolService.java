/*
 * Holds ServerSession instances in a generic ObjectPool built on the given ObjectManager, starting
 * the pool in the constructor so acquire and release can be used at once. Every method delegates
 * straight to that one pool, which is the only state the class keeps.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolService;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

/**
 * ServerSessionObjectPoolService - object pool service holding the ServerSession instances.
 */
public class ServerSessionObjectPoolService implements ObjectPoolService {
  private ObjectPool m_pool;

  private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  // the fully qualified name of this class used for logging
  private static final String CLASS = ServerSessionObjectPoolService.class.getName();

  public ServerSessionObjectPoolService(ObjectManager objectManager) throws EjbContainerException {
    m_pool = new ObjectPool(objectManager);
    m_pool.setCheckOnRelease(true);
    try {
      // A pool that fails to start is logged and turned into an EjbContainerException, so the
      // constructor never returns an object without a started pool.
      m_pool.start();
    } catch (ObjectPoolException ope) {
      m_logger.error("cantStartPool", ope);
      throw new EjbContainerException(ResourceManager.formatString(CLASS, "cantStartPool", "Unable to start the ServerSession Object Pool: {0}", ope.toString()));
    }
  }

  /** Satisfies the : @see com.hp.mwlabs.common.util.objectpool.ObjectPoolService#acquire() */
  public Object acquire() throws ObjectPoolException {
    // The no-argument form passes null owner, id and args with a timeout of -1L; the pool decides
    // what these defaults mean.
    return acquire(null, null, null, -1L);
  }

  /** Satisfies the : @see com.hp.mwlabs.common.util.objectpool.ObjectPoolService#acquire(Object, Object, Object, long) */
  public Object acquire(Object owner, Object id, Object args, long timeout) throws ObjectPoolException {
    return m_pool.acquire(owner, id, args, timeout);
  }

  /**
   * Any ObjectPoolException from the pool reaches the caller unchanged.
   */
  public void release(Object serverSession) throws ObjectPoolException {
    m_pool.release(serverSession);
  }

  /**
   * The limit and idle timeout are stored only in the pool; the getters read them back from it.
   */
  public void setServerSessionMaxLimit(int limit) {
    m_pool.setMaximumLimit(limit);
  }

  public int getServerSessionMaxLimit() {
    return m_pool.getMaximumLimit();
  }

  public void setServerSessionIdleTimeout(long timeout) {
    m_pool.setIdleTimeout(timeout);
  }

  public long getServerSessionIdleTimeout() {
    return m_pool.getIdleTimeout();
  }
}
