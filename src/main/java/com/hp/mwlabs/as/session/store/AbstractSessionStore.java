package com.hp.mwlabs.as.session.store;

import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.SessionStoreException;
import com.hp.mw.as.session.SessionStoreMetaData;
import com.hp.mwlabs.as.session.KeyEncoder;
import com.hp.mwlabs.as.session.KeyGeneratorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;

/**
 * The base of the session stores. A store keeps two things of each session: its {@link
 * SessionInfo} and the serialized bytes of its session object. A subclass writes, reads and
 * deletes those ({@link #storeSessionInfo}, {@link #storeSessionBytes}, {@link
 * #retrieveSessionInfo}, {@link #retrieveSessionBytes}, {@link #deleteSession}); this class
 * serializes the session objects and offers the whole sessions to the session manager. A store
 * is made by its public no-argument constructor and set up through its bean properties.
 */
public abstract class AbstractSessionStore
{
   public static final String CLASS = AbstractSessionStore.class.getName();

   /**
    * Makes the store ready for use.
    *
    * @param sessionManager the session manager that uses the store
    * @throws SessionStoreException if the store cannot start
    */
   public abstract void startup(SessionManager sessionManager) throws SessionStoreException;

   /**
    * Releases what the store holds; the sessions stay kept.
    *
    * @throws SessionStoreException if the store cannot shut down
    */
   public abstract void shutdown() throws SessionStoreException;

   /**
    * @return what the store tells of itself
    */
   public abstract SessionStoreMetaData getSessionStoreMetaData();

   /**
    * @param owner the owner whose sessions are looked for
    * @param timestamp the time to compare with
    * @return the {@link SessionInfo}s, with their session objects, of the owner's sessions whose
    *         idle deadline lies before the time
    * @throws SessionStoreException if the store cannot be read
    */
   public abstract Iterator getExpiredSessions(SessionOwner owner, long timestamp)
      throws SessionStoreException;

   /**
    * @param owner the owner who asks
    * @param timestamp the time to compare with
    * @return the {@link SessionInfo}s, with their session objects, of the sessions whose life
    *         deadline lies before the time
    * @throws SessionStoreException if the store cannot be read
    */
   public abstract Iterator getExtinctSessions(SessionOwner owner, long timestamp)
      throws SessionStoreException;

   /**
    * Writes the info of a session.
    *
    * @param sessionId the id of the session
    * @param info the info to write
    * @param sessionExists true to update a kept session, false to add a new one
    * @return the info written
    * @throws SessionStoreException if the info cannot be written
    */
   protected abstract SessionInfo storeSessionInfo(String sessionId, SessionInfo info,
      boolean sessionExists) throws SessionStoreException;

   /**
    * Writes the serialized session object of a session.
    *
    * @param sessionId the id of the session
    * @param bytes the serialized session object
    * @param sessionExists true to update a kept session, false to add a new one
    * @throws SessionStoreException if the bytes cannot be written
    */
   protected abstract void storeSessionBytes(String sessionId, byte[] bytes, boolean sessionExists)
      throws SessionStoreException;

   /**
    * @param sessionId the id of a session
    * @return the session's info, without its session object, or null if the store has none
    * @throws SessionStoreException if the store cannot be read
    */
   protected abstract SessionInfo retrieveSessionInfo(String sessionId) throws SessionStoreException;

   /**
    * @param sessionId the id of a session
    * @return the serialized session object, or null if the store has none
    * @throws SessionStoreException if the store cannot be read
    */
   protected abstract byte[] retrieveSessionBytes(String sessionId) throws SessionStoreException;

   /**
    * Deletes a session.
    *
    * @param owner the owner who deletes it
    * @param sessionId the id of the session
    * @throws SessionStoreException if the session cannot be deleted
    */
   protected abstract void deleteSession(SessionOwner owner, String sessionId)
      throws SessionStoreException;

   /**
    * @return a new session id: a key of the default {@link KeyGenerator}, encoded by {@link
    *         KeyEncoder}; null if none can be made
    */
   public String generateKey()
   {
      try
      {
         return KeyEncoder.encode(KeyGeneratorFactory.instance().getKeyGenerator(null).generateKey());
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Reads a session.
    *
    * @param owner the owner who asks
    * @param sessionId the id of the session
    * @param touch true to make now the session's last access, in the store too
    * @param withObject true to read the session object as well (classes are loaded by the
    *        thread's context class loader)
    * @return the session's info, or null if the store has none
    * @throws SessionStoreException if the store cannot be read or the object not deserialized
    */
   public SessionInfo getSession(SessionOwner owner, String sessionId, boolean touch,
      boolean withObject) throws SessionStoreException
   {
      SessionInfo info = retrieveSessionInfo(sessionId);
      if (info == null)
         return null;
      if (withObject)
      {
         byte[] bytes = retrieveSessionBytes(sessionId);
         info.setSessionObject(bytes == null ? null : deserialize(bytes));
      }
      if (touch)
      {
         info.setLastAccessTime(System.currentTimeMillis());
         storeSessionInfo(sessionId, info, true);
      }
      return info;
   }

   /**
    * Writes a session: its info and its serialized session object.
    *
    * @param info the session, with its session object
    * @param sessionExists true to update a kept session, false to add a new one (a session the
    *        store keeps already is then refused)
    * @throws SessionStoreException if the session object cannot be serialized or the session not
    *         written
    */
   public void storeSession(SessionInfo info, boolean sessionExists) throws SessionStoreException
   {
      byte[] bytes;
      try
      {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(buffer);
         out.writeObject(info.getSessionObject());
         out.close();
         bytes = buffer.toByteArray();
      }
      catch (IOException e)
      {
         throw new SessionStoreException(e);
      }
      storeSessionInfo(info.getId(), info, sessionExists);
      storeSessionBytes(info.getId(), bytes, sessionExists);
   }

   /**
    * Deletes a session.
    *
    * @param owner the owner who deletes it
    * @param sessionId the id of the session
    * @throws SessionStoreException if the session cannot be deleted
    */
   public void removeSession(SessionOwner owner, String sessionId) throws SessionStoreException
   {
      deleteSession(owner, sessionId);
   }

   /**
    * Reads a serialized object, its classes loaded by the thread's context class loader where it
    * has them.
    */
   private static Object deserialize(byte[] bytes) throws SessionStoreException
   {
      try
      {
         ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))
         {
            protected Class resolveClass(ObjectStreamClass description)
               throws IOException, ClassNotFoundException
            {
               ClassLoader loader = Thread.currentThread().getContextClassLoader();
               try
               {
                  if (loader != null)
                     return Class.forName(description.getName(), false, loader);
               }
               catch (ClassNotFoundException e)
               {
               }
               return super.resolveClass(description);
            }
         };
         try
         {
            return in.readObject();
         }
         finally
         {
            in.close();
         }
      }
      catch (IOException e)
      {
         throw new SessionStoreException(e);
      }
      catch (ClassNotFoundException e)
      {
         throw new SessionStoreException(e);
      }
   }
}
