package com.hp.mw.as.session;

/**
 * The session manager of a container: the connection its requests use, and what the container
 * itself asks of it. A session store gets its manager at {@link
 * com.hp.mwlabs.as.session.store.AbstractSessionStore#startup(SessionManager) startup}.
 */
public interface SessionManager extends SessionManagerConnection
{
   /**
    * Makes the manager ready for use, e.g. starts its session store.
    *
    * @throws SessionManagerException if the manager cannot start
    */
   public void startup() throws SessionManagerException;

   /**
    * Releases what the manager holds, e.g. shuts its session store down. The sessions a
    * persistent store keeps stay kept.
    */
   public void shutdown();

   /**
    * Drops every session whose life or idle deadline has passed.
    *
    * @return the number of sessions dropped
    */
   public int removeExpiredSessions();
}
