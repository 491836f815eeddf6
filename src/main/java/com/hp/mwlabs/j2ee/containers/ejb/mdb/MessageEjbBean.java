package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerSystemException;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.MessageDrivenEjbDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.ejb.security.CurrentSubjectManager;
import com.hp.mwlabs.j2ee.containers.ejb.security.MDBPrivilegedAction;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.MessageTransactionAttribute;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * MessageEjbBean is used to manage a particular MessageDriven Bean within a particular application.
 */

public class MessageEjbBean implements MessageListener, EjbBeanMarker, URLContextProvider {
  // Logger
  private static final String CLASS = MessageEjbBean.class.getName();
  private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

  // Description of Message Driven Bean
  private MessageDrivenEjbDeploymentDescriptor m_dd = null;
  private MessageTransactionAttribute m_txAttribute = null;
  private Subject m_runAsSubject = null;

  // JMS connection associated with this bean
  private Connection m_connection = null;

  private EjbConfiguration m_ejbConfiguration = null;
  private JavaContext m_javaContext;
  private CurrentSubjectManager m_runAsContextManager = null;

  private BeanPoolKey m_poolKey = null;
  private EjbClassLoader m_classLoader = null;
  private Application m_application = null;
  private JndiContextManager m_jndiContextManager = ServiceRepository.getJndiContextManager();

  /**
   * Computed once in the constructor and never updated. It is built from the same two names that
   * equals compares, so equal beans always share a hash code.
   */
  private int m_hashCode = 0;

  /**
   * Constructs a MessageEjbBean instance given the deployment descriptor, application, and ejb configuration objects.
   *
   * @param dd the deployment descriptor for the bean
   * @param ejbConfiguration the EJB Container configuration object
   * @param application the application the bean belongs to
   */
  public MessageEjbBean(MessageDrivenEjbDeploymentDescriptor dd, EjbClassLoader classLoader, EjbConfiguration ejbConfiguration, Application application) {
    m_dd = dd;
    m_classLoader = classLoader;
    m_ejbConfiguration = ejbConfiguration;
    m_txAttribute = dd.getTransactionAttribute();
    try {
      // A NamingException is rethrown as EjbContainerSystemException carrying only its message
      // text, so construction fails instead of leaving m_javaContext unset.
      m_javaContext = J2EEContextFactory.createContext(dd, null, application, ServiceRepository.getUserTransaction(), ServiceRepository.getORB());
    } catch (NamingException ne) {
      throw new EjbContainerSystemException(ne.getMessage());
    }
    m_application = application;
    // Construct a key for the bean pool.
    m_poolKey = new BeanPoolKey(m_application.getApplicationName(), dd.getTypeName());

    // Must stay after m_application and m_dd are assigned, because createHashCode reads both.
    createHashCode();
  }

  //-------------------------------------------------------------------------
  //  implementation of the MessageListener interface
  // ------------------------------------------------------------------------

  /**
   * Delivery of a message to the message container.
   */
  public void onMessage(Message message) {
    // Remains null if onBeforeMessage fails. onAfterMessage checks for null before releasing to
    // the pool.
    MessageDrivenBeanAdapter bean = null;
    m_logger.info("receivedMsg");
    try {
      // Get all the things we need to do the message (beanInstance, tx,...)
      bean = onBeforeMessage();
      try {
        // now do the user code!
        Subject.doAs(m_runAsSubject, new MDBPrivilegedAction(m_runAsContextManager, bean, message, m_dd.getEjbName()));

        // Commit the transaction work done for this message.
        m_txAttribute.commitOps(bean);
      } catch (Throwable t) {
        // Any Throwable from the bean or from the commit is logged and handled here and is never
        // rethrown to the JMS provider.
        m_logger.warn("runtimeException", t.toString());
        onNonAppException(bean, t);
      }
    } catch (Throwable t) {
      // Setup failed, so the message was not delivered to the bean.
      m_logger.warn("onMessageNotCalled", t.toString());
      // The finally block still runs after this return, so security teardown and context cleanup
      // happen even when setup failed.
      return;
    } finally {
      // Runs on every path out of onMessage. It removes the run-as context before the bean is
      // handed back to the pool.
      tearDownSecurity();
      // Release the beanInstance, do any post-processing, clean -up
      onAfterMessage(bean);
    }
  }

  /**
   * Handles all the setup work to do before a message can be delivered to the bean.
   *
   * @return the bean instance for this message
   */
  protected MessageDrivenBeanAdapter onBeforeMessage() throws EjbContainerException {
    // Set before the bean is acquired so this bean's java: context is current from the start.
    // onAfterMessage unsets it on every path, including a failed acquire.
    m_jndiContextManager.setContext(this);
    MessageDrivenBeanAdapter bean = getBeanInstance();
    boolean ready = false;
    try {
      setSecurity();
      setupMessageTransaction();
      ready = true;
    } finally {
      // The caller never sees the instance if the setup fails, so it goes back to the pool here.
      if (!ready) releaseBeanToPool(bean);
    }
    return bean;
  }

  /**
   * Acquires a MessageDrivenBeanAdapter instance from the bean pool.
   */
  private MessageDrivenBeanAdapter getBeanInstance() throws EjbContainerException {
    try {
      return (MessageDrivenBeanAdapter) MDBManager.getBeanPool().acquireBean(m_poolKey, this);
    } catch (EjbContainerException e) {
      // The exception is rethrown unchanged after logging. onMessage then reports it as a message
      // that was not delivered.
      m_logger.warn("cantGetBeanInstance");
      throw e;
    }
  }

  // Handles an unexpected Throwable from message delivery by invalidating
  // the bean and rolling back the transaction work.
  private void onNonAppException(MessageDrivenBeanAdapter bean, Throwable t) {
    m_logger.warn("onNonAppException", t.toString());
    // This will cause the bean pool to destroy this instance of the bean.
    bean.setValid(false);
    try {
      m_txAttribute.rollbackOps(bean, t, -1);
    } catch (java.rmi.RemoteException re) {
      // No-op on non-remote txOps
    }
  }

  /**
   * Handles all the cleanup work after a message has been delivered to the bean.
   *
   * @param bean
   *            the bean adapter
   */
  private void onAfterMessage(MessageDrivenBeanAdapter bean) {
    m_jndiContextManager.unsetContext(this);
    if (bean != null) {
      // Return the bean to the Bean Pool so it can be reused.
      releaseBeanToPool(bean);
    }
  }

  /**
   * Try to release the passed bean back to the Bean Pool, logging a warning if that fails.
   *
   * @param ejb
   *            This is the bean adapter we are to return to the pool
   */
  private void releaseBeanToPool(MessageDrivenBeanAdapter ejb) {
    try {
      MDBManager.getBeanPool().releaseBean(ejb);
    } catch (EjbContainerException e) {
      m_logger.warn("cantRelease", e.toString());
    }
  }

  // ------------------------------------------------------------------------
  // TxOps
  // ------------------------------------------------------------------------
  /**
   * This will setup the transaction context for message delivery to the bean.
   */
  private void setupMessageTransaction() {
    m_logger.enter(CLASS, "setupMessageTransaction");

    // A RemoteException from setupOps is swallowed here. Any other exception propagates, and
    // onMessage treats it as a setup failure.
    try {
      m_txAttribute.setupOps(null, -1);
    } catch (java.rmi.RemoteException re) {
    } // Not throwing remote exceptions out of this method.
  }

  public MessageDrivenEjbDeploymentDescriptor getDeploymentDescriptor() {
    return m_dd;
  }

  /**
   * The session and its XAResource are stored on the deployment descriptor's
   * MessageTransactionAttribute. Later setupOps, commitOps and rollbackOps calls go through that
   * same object.
   */
  public void setupTxAttribute(Session session) {
    // Get the XAResource from the passed session
    m_txAttribute.setSession(session);
    m_txAttribute.setXAResource(MDBManager.getJmsServiceAdapter().getXaResourceFromSession(session));
  }

  public void setConnection(Connection conn) {
    m_connection = conn;
  }

  public Connection getConnection() {
    return m_connection;
  }

  public EjbClassLoader getClassLoader() {
    return m_classLoader;
  }

  public EjbConfiguration getConfiguration() {
    return m_ejbConfiguration;
  }

  private void setSecurity() {
    // The run-as subject is resolved on the first message and reused afterwards. If
    // getRunAsSubject returns null, a new CurrentSubjectManager is built again on the next
    // message.
    if (m_runAsSubject == null) {
      m_runAsContextManager = new CurrentSubjectManager(m_dd);
      m_runAsSubject = m_runAsContextManager.getRunAsSubject();
    }
  }

  private void tearDownSecurity() {
    // Still null if the first message failed before setSecurity ran, for example when no bean
    // instance could be acquired.
    if (m_runAsContextManager != null) {
      m_runAsContextManager.removeCurrentContext(m_dd.getEjbName());
    }
  }

  public URLContextAdapter getAdapter(URLContextManager manager) {
    URLContextAdapter adapter = null;
    // Only the "java" URL scheme is served from this bean's context. Every other scheme gets null.
    if (manager.getScheme().equals("java")) {
      adapter = m_javaContext;
    }
    return adapter;
  }

  protected Application getApplication() {
    return m_application;
  }

  // whether the bean uses container-managed transactions
  protected boolean isContainerManaged() {
    // This is a case-sensitive match on "Container". A null transaction type yields false.
    return "Container".equals(m_dd.getTransactionType());
  }

  /**
   * Compare with other MessageEjbBean instances for equality
   *
   * @param obj the object to test equality with
   * @return true if the objects have the same applicationName and ejb name, false otherwise
   */
  public boolean equals(Object obj) {
    if (obj != null) {
      // The classes must match exactly, so an instance of a subclass never equals a
      // MessageEjbBean.
      if (this.getClass().equals(obj.getClass())) {
        MessageEjbBean msgBean = (MessageEjbBean) obj;
        if (m_application.getApplicationName().equals(msgBean.getApplication().getApplicationName())) {
          if (m_dd.getEjbName().equals(msgBean.getDeploymentDescriptor().getEjbName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Return an identification hash code for this object
   *
   * @return the calculated hash code.
   */
  public int hashCode() {
    return m_hashCode;
  }

  /**
   * Helper method used to create a hash code for this bean instance
   */
  private void createHashCode() {
    // The names are concatenated without a separator: application "shop" and ejb "OrderMDB" hash
    // as "shopOrderMDB". "shopO" with "rderMDB" would collide, but equals still tells them apart.
    StringBuffer buf = new StringBuffer();
    m_hashCode = buf.append(m_application.getApplicationName()).append(m_dd.getEjbName()).toString().hashCode();
  }
}
