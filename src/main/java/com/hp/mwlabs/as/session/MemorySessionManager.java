package com.hp.mwlabs.as.session;

import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionManagerException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A session manager that keeps its sessions in memory. A session is dropped once one of its
 * deadlines has passed: when it is next looked up, or by {@link #removeExpiredSessions()}.
 * Ids are random, 128 bits in hexadecimal.
 */
public class MemorySessionManager implements SessionManager
{
   public static final String CLASS = MemorySessionManager.class.getName();

   /**
    * @param ownerInstanceId the owner instance id given to sessions created through
    *        {@link #createSessionInfo(Object)}, e.g. the server name
    * @param defaultMaxIdle the maximum idle time of new sessions in milliseconds, -1 for none
    */
   public MemorySessionManager(String ownerInstanceId, long defaultMaxIdle)
   {
      m_ownerInstanceId = ownerInstanceId;
      m_defaultMaxIdle = defaultMaxIdle;
   }

   /**
    * Does nothing: the sessions are in memory.
    */
   public void startup()
   {
   }

   /**
    * Does nothing: the sessions are in memory.
    */
   public void shutdown()
   {
   }

   public SessionInfo getSession(String id) throws SessionManagerException
   {
      synchronized (m_sessions)
      {
         SessionInfo info = (SessionInfo)m_sessions.get(id);
         if (info != null && hasEnded(info, System.currentTimeMillis()))
         {
            m_sessions.remove(id);
            info = null;
         }
         return info;
      }
   }

   /**
    * @return a random key of the key generator, in hexadecimal
    */
   public String createSessionId()
   {
      try
      {
         return KeyEncoder.encode(KeyGeneratorFactory.instance().getKeyGenerator(null)
            .generateKey());
      }
      catch (UnsupportedEncodingException e)
      {
         // a generated key holds one byte a character
         throw new IllegalStateException(e.toString());
      }
   }

   public SessionInfo createSessionInfo(String id, Object object)
   {
      // A regular session is kept as "<owner>/<id>"; the owner is the part before the slash.
      int slash = id.indexOf('/');
      return new DefaultSessionInfo(slash > 0 ? id.substring(0, slash) : null, m_ownerInstanceId,
         id, object, System.currentTimeMillis(), m_defaultMaxIdle, Long.MAX_VALUE, 1.0);
   }

   public SessionInfo createSessionInfo(Object object)
   {
      return createSessionInfo(createSessionId(), object);
   }

   public void addSession(SessionInfo info) throws SessionManagerException
   {
      synchronized (m_sessions)
      {
         if (m_sessions.containsKey(info.getId()))
            throw new SessionManagerException(CLASS, "duplicateId", info.getId());
         m_sessions.put(info.getId(), info);
      }
   }

   public void updateSession(SessionInfo info, Object object) throws SessionManagerException
   {
      if (info == null)
         throw new SessionManagerException(CLASS, "unknownSession", null);
      synchronized (m_sessions)
      {
         info.setSessionObject(object);
         m_sessions.put(info.getId(), info);
      }
   }

   public void removeSession(String id)
   {
      synchronized (m_sessions)
      {
         m_sessions.remove(id);
      }
   }

   /**
    * Drops every session whose life or idle deadline has passed.
    *
    * @return the number of sessions dropped
    */
   public int removeExpiredSessions()
   {
      int count = 0;
      long now = System.currentTimeMillis();
      synchronized (m_sessions)
      {
         for (Iterator it = m_sessions.values().iterator(); it.hasNext();)
         {
            if (hasEnded((SessionInfo)it.next(), now))
            {
               it.remove();
               count++;
            }
         }
      }
      return count;
   }

   /**
    * @return the number of sessions kept
    */
   public int size()
   {
      synchronized (m_sessions)
      {
         return m_sessions.size();
      }
   }

   /**
    * @return true if the session's life or idle deadline has passed
    */
   static boolean hasEnded(SessionInfo info, long now)
   {
      return info.getLifeTimeout() <= now || info.getIdleTimeout() <= now;
   }

   private String m_ownerInstanceId;
   private long m_defaultMaxIdle;
   private Map m_sessions = new HashMap();
}
