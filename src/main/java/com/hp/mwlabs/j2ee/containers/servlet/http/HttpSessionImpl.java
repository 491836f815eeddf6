package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;
import com.hp.mwlabs.j2ee.containers.servlet.session.DefaultSessionIdentifier;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The servlet API's HTTP session. Its times live in the session manager's {@link SessionInfo};
 * an invalidated session is dropped from the session manager.
 */
public class HttpSessionImpl implements HttpSession, Serializable
{
   public static final String CLASS = HttpSessionImpl.class.getName();

   /**
    * @param id the id the client knows the session by
    */
   public HttpSessionImpl(String id)
   {
      m_id = id;
      m_creationTime = System.currentTimeMillis();
      m_lastAccessedTime = m_creationTime;
   }

   public String getId()
   {
      return m_id;
   }

   public long getCreationTime()
   {
      checkValid();
      return m_creationTime;
   }

   public long getLastAccessedTime()
   {
      checkValid();
      return m_lastAccessedTime;
   }

   public ServletContext getServletContext()
   {
      return m_application != null ? m_application.getServletContext() : null;
   }

   /**
    * @param seconds the longest time between two requests before the session ends; negative for
    *        no limit
    */
   public void setMaxInactiveInterval(int seconds)
   {
      if (m_info != null)
         m_info.setMaxIdleTime(seconds < 0 ? -1L : seconds * 1000L);
   }

   public int getMaxInactiveInterval()
   {
      long idle = m_info != null ? m_info.getMaxIdleTime() : -1L;
      return idle < 0 ? -1 : (int)(idle / 1000);
   }

   /**
    * @deprecated no replacement
    */
   public javax.servlet.http.HttpSessionContext getSessionContext()
   {
      return null;
   }

   public Object getAttribute(String name)
   {
      checkValid();
      synchronized (m_attributes)
      {
         return m_attributes.get(name);
      }
   }

   /**
    * @deprecated use getAttribute
    */
   public Object getValue(String name)
   {
      return getAttribute(name);
   }

   public Enumeration getAttributeNames()
   {
      checkValid();
      synchronized (m_attributes)
      {
         return new Vector(m_attributes.keySet()).elements();
      }
   }

   /**
    * @deprecated use getAttributeNames
    */
   public String[] getValueNames()
   {
      checkValid();
      synchronized (m_attributes)
      {
         return (String[])m_attributes.keySet().toArray(new String[m_attributes.size()]);
      }
   }

   public void setAttribute(String name, Object value)
   {
      checkValid();
      if (value == null)
      {
         removeAttribute(name);
         return;
      }
      Object old;
      synchronized (m_attributes)
      {
         old = m_attributes.put(name, value);
      }
      if (value instanceof HttpSessionBindingListener)
         ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
      if (old instanceof HttpSessionBindingListener && old != value)
         ((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name));
   }

   /**
    * @deprecated use setAttribute
    */
   public void putValue(String name, Object value)
   {
      setAttribute(name, value);
   }

   public void removeAttribute(String name)
   {
      checkValid();
      Object old;
      synchronized (m_attributes)
      {
         old = m_attributes.remove(name);
      }
      if (old instanceof HttpSessionBindingListener)
         ((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name));
   }

   /**
    * @deprecated use removeAttribute
    */
   public void removeValue(String name)
   {
      removeAttribute(name);
   }

   /**
    * Ends the session: its attributes are unbound and the session manager drops it.
    */
   public void invalidate()
   {
      checkValid();
      String[] names = getValueNames();
      for (int i = 0; i < names.length; i++)
         removeAttribute(names[i]);
      m_invalidated = true;
      if (m_application != null)
         m_application.fireSessionDestroyed(this);
      if (m_application != null && m_info != null)
      {
         try
         {
            m_application.getSessionManagerConnection().removeSession(m_info.getId());
         }
         catch (SessionManagerException e)
         {
            throw new LocalizedIllegalStateException(CLASS, "removeSession", e);
         }
      }
      if (m_requestContext != null && m_requestContext.getProperty("$SESSION$") == this)
         m_requestContext.setProperty("$SESSION$", null);
   }

   public boolean isNew()
   {
      checkValid();
      return m_new;
   }

   /**
    * @param isNew whether the client does not know the session yet
    */
   public void setNew(boolean isNew)
   {
      m_new = isNew;
   }

   /**
    * @return true unless the session is invalidated or one of its deadlines has passed
    */
   public boolean isValid()
   {
      if (m_invalidated)
         return false;
      if (m_info == null)
         return true;
      long now = System.currentTimeMillis();
      return m_info.getLifeTimeout() > now && m_info.getIdleTimeout() > now;
   }

   private void checkValid()
   {
      if (m_invalidated)
         throw new LocalizedIllegalStateException(CLASS, "invalidated");
   }

   /**
    * @param info what the session manager keeps of this session
    */
   public void setSessionInfo(SessionInfo info)
   {
      m_info = info;
   }

   /**
    * @return what the session manager keeps of this session, or null
    */
   public SessionInfo getSessionInfo()
   {
      return m_info;
   }

   /**
    * @param identifier the owner and id of the session
    */
   public void setSessionIdentifier(DefaultSessionIdentifier identifier)
   {
      m_identifier = identifier;
   }

   /**
    * @param application the web application the session belongs to
    */
   public void setWebApplication(WebApplicationBean application)
   {
      m_application = application;
      fireSessionCreatedIfPending();
   }

   /**
    * @return the signed-in subject of the session, or null
    */
   public Subject getSubject()
   {
      return m_subject;
   }

   /**
    * @param subject the signed-in subject of the session
    */
   public void setSubject(Subject subject)
   {
      m_subject = subject;
   }

   /**
    * Tells the web application's session listeners that the session is created; if the session
    * does not know its web application yet, as soon as it does.
    */
   public void fireSessionCreated()
   {
      m_creationPending = true;
      fireSessionCreatedIfPending();
   }

   private void fireSessionCreatedIfPending()
   {
      if (m_creationPending && m_application != null)
      {
         m_creationPending = false;
         m_application.fireSessionCreated(this);
      }
   }

   /**
    * Binds the session to the request that uses it, and counts that use as an access.
    *
    * @param requestContext the request's properties
    */
   public void setRequestContext(RequestContext requestContext)
   {
      if (m_requestContext != requestContext && m_info != null)
      {
         m_lastAccessedTime = m_info.getLastAccessTime();
         m_info.setLastAccessTime(System.currentTimeMillis());
      }
      m_requestContext = requestContext;
   }

   private String m_id;
   private long m_creationTime;
   private long m_lastAccessedTime;
   private boolean m_new = true;
   private boolean m_invalidated;
   private boolean m_creationPending;
   private Map m_attributes = new HashMap();
   private Subject m_subject;
   private transient SessionInfo m_info;
   private transient DefaultSessionIdentifier m_identifier;
   private transient WebApplicationBean m_application;
   private transient RequestContext m_requestContext;
}
