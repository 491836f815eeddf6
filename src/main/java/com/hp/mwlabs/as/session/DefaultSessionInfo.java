package com.hp.mwlabs.as.session;

import com.hp.mw.as.session.SessionInfo;

import java.io.Serializable;

/**
 * The plain {@link SessionInfo}: values held in fields. A negative maximum idle time means the
 * session never idles out.
 */
public class DefaultSessionInfo implements SessionInfo, Serializable
{
   public static final String CLASS = DefaultSessionInfo.class.getName();

   /**
    * @param ownerName the name of the owner
    * @param ownerInstanceId the id of the owner's instance
    * @param id the id of the session
    * @param object the session object
    * @param lastAccess the time of the last access
    * @param maxIdle the longest time the session may stay unused, -1 for no limit
    * @param lifeTimeout the moment after which the session is extinct
    * @param weight the weight of the session
    */
   public DefaultSessionInfo(String ownerName, String ownerInstanceId, String id, Object object,
      long lastAccess, long maxIdle, long lifeTimeout, double weight)
   {
      m_ownerName = ownerName;
      m_ownerInstanceId = ownerInstanceId;
      m_id = id;
      m_object = object;
      m_lastAccess = lastAccess;
      m_maxIdle = maxIdle;
      m_lifeTimeout = lifeTimeout;
      m_weight = weight;
   }

   public String getId()
   {
      return m_id;
   }

   public String getOwnerName()
   {
      return m_ownerName;
   }

   public String getOwnerInstanceId()
   {
      return m_ownerInstanceId;
   }

   public Object getSessionObject()
   {
      return m_object;
   }

   public void setSessionObject(Object object)
   {
      m_object = object;
   }

   public long getLifeTimeout()
   {
      return m_lifeTimeout;
   }

   public long getIdleTimeout()
   {
      return m_maxIdle < 0 ? Long.MAX_VALUE : m_lastAccess + m_maxIdle;
   }

   public long getLastAccessTime()
   {
      return m_lastAccess;
   }

   public void setLastAccessTime(long time)
   {
      m_lastAccess = time;
   }

   public long getMaxIdleTime()
   {
      return m_maxIdle;
   }

   public void setMaxIdleTime(long time)
   {
      m_maxIdle = time;
   }

   public double getWeight()
   {
      return m_weight;
   }

   public int getFlags()
   {
      return m_flags;
   }

   public void setFlags(int flags)
   {
      m_flags = flags;
   }

   private String m_ownerName;
   private String m_ownerInstanceId;
   private String m_id;
   private transient Object m_object;
   private long m_lastAccess;
   private long m_maxIdle;
   private long m_lifeTimeout;
   private double m_weight;
   private int m_flags;
}
