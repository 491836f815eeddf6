package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolService;
import com.hp.mwlabs.j2ee.containers.ejb.util.EjbLogUtil;

/**
 * This class provides methods for acquiring and releasing pooled
 * object pool objects.  A pool is created for a particular home,
 * configured from that home's configuration.
 */
public class ContainerImplObjectPoolService implements ObjectPoolService
{
  /**
   * One pool per service, created and started in the constructor and stopped by stopPool.
   */
  private ObjectPool m_pool;
  
  private static Logger m_logger = LogChannelFactory.getChannel(
                                   "ejbContainer" ).getLogger();

  private static final String CLASS = 
    com.hp.mwlabs.j2ee.containers.ejb.ContainerImplObjectPoolService.class.getName();
  
  /**
   * Create the pool.
   * @param objectManager the object manager
   * @param home the home whose configuration sets up the pool
   * @exception EjbContainerException if there was a problem creating the pool
   */
  public ContainerImplObjectPoolService(ObjectManager objectManager, EjbHome home) throws
                                                                                  EjbContainerException
  {
    // Create a new object pool.  Objects are checked as they are
    // returned to the pool.
    m_pool = new ObjectPool( objectManager );
    // Every setting is applied before start(), so the pool starts with this home's limits.
    // "poolInitialSize" becomes the start limit.
    m_pool.setCheckOnRelease( true );
    m_pool.setCacheLimit( home.getConfiguration().getIntProperty( "poolCacheLimit" ) );
    m_pool.setReaperEnabled( home.getConfiguration().getBooleanProperty( "poolUseReaper" ) );
    m_pool.setReaperAsynchronous( home.getConfiguration().getBooleanProperty( "poolReapAsync" ) );
    m_pool.setStartLimit( home.getConfiguration().getIntProperty( "poolInitialSize" ) );

    try
    {
      // A start failure is logged and rethrown as EjbContainerException, so construction fails
      // rather than returning a service whose pool did not start.
      m_pool.start();
    }
    catch (ObjectPoolException e)
    {
      EjbLogUtil.getEjbLogger().warn("couldNotStart", e);
      throw new EjbContainerException( ResourceManager.formatString( CLASS, "couldNotStart",
                                                                     "Exception starting pool: {0}",
                                                                     e.toString() ) );
    }    
  }

  /**
   * Acquire an object from the pool.
   *
   * @return the object
   * @exception ObjectPoolException if there was a problem acquiring the object
   */
  public Object acquire() throws ObjectPoolException
  {
    // Passes no owner, intent or group. The timeout of -1 goes through unchanged for ObjectPool to
    // interpret.
    return acquire( null, null, null, -1L );    
  }

  /**
   * Acquire an object from the pool.
   *
   * @param owner the owning object
   * @param intent the object intent
   * @param group the object group
   * @param timeout wait period for success.
   * @return the object
   * @exception ObjectPoolException if there was a problem acquiring the object
   */
  public Object acquire(Object owner, Object intent, Object group, long timeout) throws ObjectPoolException
  {
    return m_pool.acquire(owner, intent, group, timeout);
  }
  
  /**
   * Release an object to the pool.
   *
   * @param object the object
   * @exception ObjectPoolException if there was a problem 
   */
  public void release(Object object) throws ObjectPoolException
  {
    m_pool.release(object);
  }

  /**
   * Stop the pool.
   */
  void stopPool()
  {
    try
    {
      // Stop failures are logged and not thrown, so callers cannot tell whether the pool actually
      // stopped.
      m_pool.stop();
    }
    catch ( ObjectPoolException e )
    {
      // Log the failure.
      m_logger.error( "couldNotStopPool", e );
    }    
  }
}
