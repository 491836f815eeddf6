package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.Entity;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceException;
import com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

/**
 * This class is the common superclass for all container-managed persistence
 * entity beans.  Code common to all CMP entity beans that are deployed
 * in this EJB container will be written here.
 */
public class CMPEntityEjbBean extends EntityEjbBean implements Entity
{
  /**
   * Protected so subclasses log on the same "ejbContainer" channel.
   */
  protected static Logger m_logger = LogChannelFactory.getChannel(
                                              "ejbContainer" ).getLogger();

  /**
   * Class name that ResourceManager uses to look up the messages below.
   */
  private static final String CLASS = 
    com.hp.mwlabs.j2ee.containers.ejb.CMPEntityEjbBean.class.getName();

  /**
   * Initialize the bean's persistence manager.  This must be done before
   * executing any bean level methods for the first time.
   *
   * @exception RemoteException if there is an RMI problem
   * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#setBean
   */
  public void load() throws RemoteException
  {
    // setBean runs before super.load(), so the manager already holds this bean when its content is
    // loaded. A PersistenceException from either step is reported as a RemoteException.
    try
    {
      // m_home must be a CMPEntityEjbHome; any other home fails this cast with ClassCastException.
      // Every lifecycle method below follows the same pattern: get the home's manager, delegate,
      // and turn a PersistenceException into a logged RemoteException.
      PersistenceManager persistenceManager = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();

      // Give persistence manager reference to EJB bean.
      persistenceManager.setBean( this );

      // Load this entity bean's content.
      super.load();
    }
    catch ( PersistenceException e )
    {
      m_logger.warn( "SetBeanError", e );
      // RemoteException is built from a message only, so the original exception and its stack
      // trace survive only in the log entry above.
      throw new RemoteException( ResourceManager.formatString( CLASS, "LoadBeanError", "cannot load bean : {0}", e ) );
    }
  }

  /**
   * Activate the bean through the persistence manager of its home.
   *
   * @exception RemoteException when an RMI problem occurs.
   * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#activate
   */
  protected void beanActivate() throws RemoteException
  {
    try
    {
      PersistenceManager persistenceManager = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();
      persistenceManager.activate( this );
    }
    catch ( PersistenceException e )
    {
      m_logger.warn( "activateBeanError", e );
      throw new RemoteException( ResourceManager.formatString( CLASS, "activateBeanError",
                                                                    "cannot activate bean : {0}", e ) );
    }
  }

  /**
   * Passivate the bean through the persistence manager of its home.
   *
   * @exception RemoteException when an RMI problem occurs.
   * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#passivate
   */
  protected void beanPassivate() throws RemoteException
  {
    try
    {
      PersistenceManager persistenceManager = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();
      persistenceManager.passivate( this );
    }
    catch ( PersistenceException e )
    {
      m_logger.warn( "passivateBeanError", e );
      throw new RemoteException( ResourceManager.formatString( CLASS, "passivateBeanError", "cannot passivate bean : {0}", e ) );
    }
  }

  /**
   * Load the content of the bean through the persistence manager of its home.
   *
   * @exception RemoteException when an RMI problem occurs.
   * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#load
   */
  protected void beanLoad() throws RemoteException
  {
    try
    {
      PersistenceManager persistenceManager = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();

      persistenceManager.load( this );
    }
    catch ( PersistenceException e )
    {
      m_logger.warn( "ejbLoadError", e );
      throw new RemoteException( ResourceManager.formatString( CLASS, "ejbLoadError", "Can't load bean : {0}", e ) );
    }
  }

  /**
   * Store the content of the bean through the persistence manager of its home.
   *
   * @exception RemoteException when an RMI problem occurs.
   * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#store
   */
  protected void beanStore() throws RemoteException
  {
    try
    {
      PersistenceManager pm = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();
      pm.store( this );
    }
    catch ( PersistenceException e )
    {
      m_logger.warn( "storeError", e );
      throw new RemoteException( ResourceManager.formatString( CLASS, "storeError", "cannot store bean : {0}", e ) );
    }
  }

  /**
   * Get rid of anything in the bean that is associated with a transaction.
   *
   * @exception RemoteException when an RMI problem occurs.
   */
  protected void beanUnsetContext() throws RemoteException
  {
    try
    {
      PersistenceManager pm = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();
      pm.unsetContext( this );
    }
    catch ( PersistenceException e )
    {
      m_logger.warn( "removeUnsetContextError", e );
      throw new RemoteException( ResourceManager.formatString( CLASS, "removeUnsetContextError", "cannot unset context : {0}", e ) );
    }
  }

  /**
   * Remove the bean through the persistence manager of its home.
   *
   * @exception RemoteException when an RMI problem occurs.
   * @see com.hp.mw.j2ee.containers.ejb.persistence.cmp.PersistenceManager#remove
   */
  protected void beanRemove() throws RemoveException, RemoteException
  {
    try
    {
      PersistenceManager pm = ( ( CMPEntityEjbHome ) m_home ).getPersistenceManager();
      pm.remove( this );
    }
    catch ( PersistenceException e )
    {
      // A persistence failure here becomes a RemoteException, not a RemoveException, and is not
      // logged before it is rethrown.
      throw new RemoteException( ResourceManager.formatString( CLASS, "removeError", "cannot remove bean : {0}", e ) );
    }
  }

  /** Set the primary key. */
  public void setPK( Object pk ) throws PersistenceException
  {
    // The Entity accessors below map the persistence interface onto the container's own bean
    // state.
    setPrimaryKey( pk );
  }

  /** Get the primary key. */
  public Object getPK()
  {
    return hpmw_getPrimaryKey();
  }

  /** Get the bean object. */
  public EntityBean getEntityBean()
  {
    // Throws ClassCastException if the stored bean is not an EntityBean.
    return ( EntityBean ) getEJBBean();
  }

  /** Set the bean object. */
  public void setEntityBean( EntityBean entityBean ) throws PersistenceException
  {
    setEJBBean( entityBean );
  }

  /** Get the bean context. */
  public EntityContext getEntityContext()
  {
    // Throws ClassCastException if the current context is not an EntityContext.
    return ( EntityContext ) getEjbContext();
  }

  /** Set the bean context. */
  public void setEntityContext( EntityContext entityContext ) throws PersistenceException
  {
    // Bind the new context to this bean and make it the current context.
    EntityEjbContext oldContext = ( EntityEjbContext ) getEjbContext();
    // entityContext must be this container's EntityEjbContext; any other EntityContext
    // implementation fails this cast, and a null fails on the next line.
    EntityEjbContext newContext = ( EntityEjbContext ) entityContext;
    // The context is bound to this object before it becomes current, so it already refers to this
    // object once setContext runs.
    newContext.hpmw_setEjbObject( this );
    try
    {
      setContext( newContext );
    }
    catch ( RemoteException e )
    {
      // This method may only throw PersistenceException, so only the RemoteException's text is
      // carried over.
      throw new PersistenceException(e.toString());
    }
  }
}
