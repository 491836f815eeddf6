package com.hp.mwlabs.as.session;

import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.SessionStoreException;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.session.store.AbstractSessionStore;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A session manager that keeps every session in a session store ({@link AbstractSessionStore}):
 * a session is written when it is added or updated and read from the store whenever it is looked
 * up, so that sessions outlive the server when the store does. A session is dropped once one of
 * its deadlines has passed: when it is next looked up, or by {@link #removeExpiredSessions()},
 * which asks the store for the owner instance's expired and for the extinct sessions. The
 * manager is the {@link SessionOwner} it hands to the store: its owner instance id is the one it
 * gives new sessions.
 */
public class StoreSessionManager implements SessionManager, SessionOwner
{
   public static final String CLASS = StoreSessionManager.class.getName();

   /**
    * @param store the store of the sessions, not yet started
    * @param ownerInstanceId the owner instance id given to new sessions, e.g. the server name
    * @param defaultMaxIdle the maximum idle time of new sessions in milliseconds, -1 for none
    */
   public StoreSessionManager(AbstractSessionStore store, String ownerInstanceId, long defaultMaxIdle)
   {
      m_store = store;
      m_ownerInstanceId = ownerInstanceId;
      m_defaultMaxIdle = defaultMaxIdle;
   }

   /**
    * Makes a store from its configuration element: the attribute <code>class</code> names the
    * store's class; each <code>&lt;property name="..." value="..."/&gt;</code> child sets a bean
    * property (String, boolean, int or long).
    *
    * @param element the store's configuration element
    * @return the store, not yet started
    * @throws Exception if the class cannot be made or a property not set
    */
   public static AbstractSessionStore createStore(Element element) throws Exception
   {
      AbstractSessionStore store = (AbstractSessionStore)Class.forName(
         DomUtils.getAttributeValue(element, "class")).getDeclaredConstructor().newInstance();
      PropertyDescriptor[] properties = Introspector.getBeanInfo(store.getClass()).getPropertyDescriptors();
      Vector children = DomUtils.getChildElements(element);
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         if (!"property".equals(child.getTagName()))
            continue;
         String name = DomUtils.getAttributeValue(child, "name");
         String value = DomUtils.getAttributeValue(child, "value");
         Method setter = null;
         for (int j = 0; j < properties.length && setter == null; j++)
         {
            if (properties[j].getName().equalsIgnoreCase(name))
               setter = properties[j].getWriteMethod();
         }
         if (setter == null)
            throw new IllegalArgumentException(ResourceManager.formatString(CLASS, "noProperty", name));
         Class type = setter.getParameterTypes()[0];
         Object argument = value;
         if (type == Boolean.TYPE)
            argument = Boolean.valueOf(value);
         else if (type == Integer.TYPE)
            argument = Integer.valueOf(value);
         else if (type == Long.TYPE)
            argument = Long.valueOf(value);
         setter.invoke(store, new Object[] { argument });
      }
      return store;
   }

   public void startup() throws SessionManagerException
   {
      try
      {
         m_store.startup(this);
      }
      catch (SessionStoreException e)
      {
         throw failure("cannotStart", e);
      }
   }

   public void shutdown()
   {
      try
      {
         m_store.shutdown();
      }
      catch (SessionStoreException e)
      {
         m_logger.warn("cannotShutDown", e.getCause());
      }
   }

   public SessionInfo getSession(String id) throws SessionManagerException
   {
      try
      {
         SessionInfo info = m_store.getSession(this, id, false, true);
         if (info != null && MemorySessionManager.hasEnded(info, System.currentTimeMillis()))
         {
            m_store.removeSession(this, id);
            info = null;
         }
         return info;
      }
      catch (SessionStoreException e)
      {
         throw failure("cannotGet", e);
      }
   }

   public String createSessionId()
   {
      return m_store.generateKey();
   }

   public SessionInfo createSessionInfo(String id, Object object)
   {
      // A regular session is kept as "<owner>/<id>"; the owner is the part before the slash. A
      // null id (none could be made) stays null, for the caller to see.
      int slash = id == null ? -1 : id.indexOf('/');
      return new DefaultSessionInfo(slash > 0 ? id.substring(0, slash) : null, m_ownerInstanceId,
         id, object, System.currentTimeMillis(), m_defaultMaxIdle, Long.MAX_VALUE, 1.0);
   }

   public SessionInfo createSessionInfo(Object object)
   {
      return createSessionInfo(createSessionId(), object);
   }

   public void addSession(SessionInfo info) throws SessionManagerException
   {
      try
      {
         m_store.storeSession(info, false);
      }
      catch (SessionStoreException e)
      {
         throw failure("cannotAdd", e);
      }
   }

   public void updateSession(SessionInfo info, Object object) throws SessionManagerException
   {
      if (info == null)
         throw new SessionManagerException(CLASS, "unknownSession", null);
      info.setSessionObject(object);
      try
      {
         m_store.storeSession(info, true);
      }
      catch (SessionStoreException e)
      {
         throw failure("cannotUpdate", e);
      }
   }

   public void removeSession(String id) throws SessionManagerException
   {
      try
      {
         m_store.removeSession(this, id);
      }
      catch (SessionStoreException e)
      {
         throw failure("cannotRemove", e);
      }
   }

   /**
    * Drops the owner instance's sessions whose idle deadline has passed and the sessions whose
    * life deadline has passed, as the store lists them. A listed session whose deadlines have not
    * passed by the rules of {@link SessionInfo} (e.g. one that never idles out) stays.
    *
    * @return the number of sessions dropped
    */
   public int removeExpiredSessions()
   {
      long now = System.currentTimeMillis();
      int count = 0;
      try
      {
         count += remove(m_store.getExpiredSessions(this, now), now);
         count += remove(m_store.getExtinctSessions(this, now), now);
      }
      catch (SessionStoreException e)
      {
         m_logger.warn("cannotRemoveExpired", e.getCause());
      }
      return count;
   }

   private int remove(Iterator sessions, long now) throws SessionStoreException
   {
      int count = 0;
      while (sessions.hasNext())
      {
         SessionInfo info = (SessionInfo)sessions.next();
         if (info != null && MemorySessionManager.hasEnded(info, now))
         {
            m_store.removeSession(this, info.getId());
            count++;
         }
      }
      return count;
   }

   /**
    * @return null: the manager keeps the sessions of every owner name
    */
   public String getOwnerName()
   {
      return null;
   }

   public String getOwnerInstanceId()
   {
      return m_ownerInstanceId;
   }

   /**
    * @return the manager's exception for a failure of the store, with the store's exception as
    *         cause
    */
   private static SessionManagerException failure(String key, SessionStoreException cause)
   {
      SessionManagerException e = new SessionManagerException(CLASS, key, cause.getCause());
      e.initCause(cause);
      return e;
   }

   private Logger m_logger = LogChannelFactory.getChannel("sessions").getLogger();
   private AbstractSessionStore m_store;
   private String m_ownerInstanceId;
   private long m_defaultMaxIdle;
}
