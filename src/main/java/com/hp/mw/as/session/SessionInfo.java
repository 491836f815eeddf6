package com.hp.mw.as.session;

/**
 * What the session manager keeps of one session: its id and owner, the session object, and the
 * times that decide when it ends. Times are in milliseconds; the two timeouts are deadlines.
 */
public interface SessionInfo
{
   /**
    * @return the id under which the session manager keeps the session
    */
   public String getId();

   /**
    * @return the name of the owner (e.g. the web application) of the session
    */
   public String getOwnerName();

   /**
    * @return the id of the owner's instance
    */
   public String getOwnerInstanceId();

   /**
    * @return the session object
    */
   public Object getSessionObject();

   /**
    * @param object the new session object
    */
   public void setSessionObject(Object object);

   /**
    * @return the moment after which the session is extinct, whatever its use
    *         (<code>Long.MAX_VALUE</code> for none)
    */
   public long getLifeTimeout();

   /**
    * @return the moment after which the unused session has expired: last access plus maximum
    *         idle time (<code>Long.MAX_VALUE</code> if the session never idles out)
    */
   public long getIdleTimeout();

   /**
    * @return the time of the last access
    */
   public long getLastAccessTime();

   /**
    * @param time the time of the latest access
    */
   public void setLastAccessTime(long time);

   /**
    * @return the longest time the session may stay unused, -1 for no limit
    */
   public long getMaxIdleTime();

   /**
    * @param time the longest time the session may stay unused, -1 for no limit
    */
   public void setMaxIdleTime(long time);

   /**
    * @return the weight of the session, for a store that balances sessions
    */
   public double getWeight();

   /**
    * @return the option flags of the session
    */
   public int getFlags();

   /**
    * @param flags the option flags of the session
    */
   public void setFlags(int flags);
}
