package com.hp.mw.as.session;

/**
 * A connection to the session manager, through which sessions are created, found and kept.
 */
public interface SessionManagerConnection
{
   /**
    * @param id the id of a session
    * @return what the manager keeps of the session, or null if it is unknown or has ended
    * @throws SessionManagerException if the session cannot be looked up
    */
   public SessionInfo getSession(String id) throws SessionManagerException;

   /**
    * @return a new session id, or null if none can be made
    */
   public String createSessionId();

   /**
    * @param id the id of the new session
    * @param object the session object
    * @return a session info, not yet kept by the manager
    */
   public SessionInfo createSessionInfo(String id, Object object);

   /**
    * @param object the session object
    * @return a session info with an id the manager assigns, not yet kept by the manager
    */
   public SessionInfo createSessionInfo(Object object);

   /**
    * @param info a session to keep
    * @throws SessionManagerException if the session cannot be kept
    */
   public void addSession(SessionInfo info) throws SessionManagerException;

   /**
    * @param info a kept session
    * @param object its new session object
    * @throws SessionManagerException if the session cannot be updated
    */
   public void updateSession(SessionInfo info, Object object) throws SessionManagerException;

   /**
    * @param id the id of a session to drop
    * @throws SessionManagerException if the session cannot be dropped
    */
   public void removeSession(String id) throws SessionManagerException;
}
