package com.hp.mwlabs.common.util.objectpool;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps objects that an {@link ObjectManager} makes, for acquirers to use and hand back. An
 * acquirer gets an object of its key that can take another user (the {@link ObjectSelector}
 * chooses among them), or a new one while the pool is below its maximum; at the maximum it waits
 * for a release. Handed-back objects stay for reuse up to the cache limit; the reaper destroys
 * those unused for longer than the idle timeout.
 */
public class ObjectPool
{
   public static final String CLASS = ObjectPool.class.getName();

   public ObjectPool()
   {
   }

   /**
    * @param manager makes, checks and destroys the objects
    */
   public ObjectPool(ObjectManager manager)
   {
      m_manager = manager;
   }

   public void setObjectManager(ObjectManager manager)
   {
      m_manager = manager;
   }

   public void setObjectSelector(ObjectSelector selector)
   {
      m_selector = selector;
   }

   /**
    * @param check whether the manager checks an object before it is handed out
    */
   public void setCheckOnAcquire(boolean check)
   {
      m_checkOnAcquire = check;
   }

   /**
    * @param check whether the manager checks an object when it is handed back
    */
   public void setCheckOnRelease(boolean check)
   {
      m_checkOnRelease = check;
   }

   /**
    * @param limit how many unused objects are kept; 0 or less for any number
    */
   public void setCacheLimit(int limit)
   {
      m_cacheLimit = limit;
   }

   public int getCacheLimit()
   {
      return m_cacheLimit;
   }

   /**
    * @param timeout how long, in milliseconds, an object is kept unused; 0 or less for ever
    */
   public void setIdleTimeout(long timeout)
   {
      m_idleTimeout = timeout;
   }

   public long getIdleTimeout()
   {
      return m_idleTimeout;
   }

   /**
    * @param limit how many objects the pool holds at most; 0 or less for any number
    */
   public void setMaximumLimit(int limit)
   {
      m_maximumLimit = limit;
   }

   public int getMaximumLimit()
   {
      return m_maximumLimit;
   }

   /**
    * @param enabled whether objects unused past the idle timeout are destroyed
    */
   public void setReaperEnabled(boolean enabled)
   {
      m_reaperEnabled = enabled;
   }

   /**
    * @param asynchronous whether the reaper runs on a thread of its own rather than within the
    *        calls to acquire and release
    */
   public void setReaperAsynchronous(boolean asynchronous)
   {
      m_reaperAsynchronous = asynchronous;
   }

   /**
    * @param limit how many objects {@link #start()} makes in advance, with a null key
    */
   public void setStartLimit(int limit)
   {
      m_startLimit = limit;
   }

   /**
    * Makes the objects in advance and starts the reaper.
    */
   public synchronized void start() throws ObjectPoolException
   {
      if (m_started)
         return;
      m_started = true;
      for (int i = 0; i < m_startLimit; i++)
         m_entries.add(new ObjectPoolEntryImpl(m_manager.createObject(
            new ObjectRequest(null, null))));
      if (m_reaperEnabled && m_reaperAsynchronous && m_idleTimeout > 0)
      {
         m_reaper = new Thread(new Runnable()
            {
               public void run()
               {
                  reapUntilStopped();
               }
            }, "pool-reaper");
         m_reaper.setDaemon(true);
         m_reaper.start();
      }
   }

   /**
    * Stops the reaper and destroys every object.
    */
   public synchronized void stop() throws ObjectPoolException
   {
      m_started = false;
      if (m_reaper != null)
         m_reaper.interrupt();
      m_reaper = null;
      Object[] entries = getEntries();
      for (int i = 0; i < entries.length; i++)
         destroyEntry((ObjectPoolEntry)entries[i]);
   }

   /**
    * @param owner who acquires
    * @param intent what for
    * @param key the kind of object wanted
    * @param timeout how long to wait for an object, in milliseconds; -1 for no limit
    * @return the object
    */
   public synchronized Object acquire(Object owner, Object intent, Object key, long timeout)
      throws ObjectPoolException
   {
      ObjectRequest request = new ObjectRequest(owner, key);
      long deadline = System.currentTimeMillis() + timeout;
      while (true)
      {
         if (m_reaperEnabled && !m_reaperAsynchronous)
            reap();
         ObjectPoolEntryImpl entry = select(request);
         if (entry != null && m_checkOnAcquire && !m_manager.checkObject(entry))
         {
            destroyEntry(entry);
            continue;
         }
         if (entry == null && (m_maximumLimit <= 0 || m_entries.size() < m_maximumLimit))
         {
            entry = new ObjectPoolEntryImpl(m_manager.createObject(request));
            m_entries.add(entry);
         }
         if (entry != null)
         {
            entry.m_users++;
            return entry.getObject();
         }
         long wait = deadline - System.currentTimeMillis();
         if (timeout >= 0 && wait <= 0)
            throw new ObjectPoolException(CLASS, "acquireTimeout");
         try
         {
            wait(timeout < 0 ? 0 : wait);
         }
         catch (InterruptedException e)
         {
            throw new ObjectPoolException(CLASS, "acquireInterrupted", e);
         }
      }
   }

   /**
    * Hands an object back. It is destroyed when the check on release fails, when it has outlived
    * its lifetime, or when the pool already keeps as many unused objects as its cache limit.
    *
    * @param object an object acquired from this pool
    */
   public synchronized void release(Object object) throws ObjectPoolException
   {
      ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl)getEntry(object);
      if (entry == null)
         throw new ObjectPoolException(CLASS, "notPooled");
      entry.m_users--;
      long now = System.currentTimeMillis();
      entry.m_lastUsed = now;
      if ((m_checkOnRelease && !m_manager.checkObject(entry))
         || (entry.m_users <= 0 && (entry.isExpired(now)
            || (m_cacheLimit > 0 && countUnused() > m_cacheLimit))))
         destroyEntry(entry);
      notifyAll();
   }

   /**
    * Takes an object out of the pool and has the manager destroy it.
    *
    * @param entry an entry of this pool
    */
   public synchronized void destroyEntry(ObjectPoolEntry entry) throws ObjectPoolException
   {
      if (m_entries.remove(entry))
         m_manager.destroyObject(entry);
      notifyAll();
   }

   /**
    * @return the objects in the pool, used or not
    */
   public synchronized Object[] getObjects()
   {
      Object[] objects = new Object[m_entries.size()];
      for (int i = 0; i < objects.length; i++)
         objects[i] = ((ObjectPoolEntryImpl)m_entries.get(i)).getObject();
      return objects;
   }

   /**
    * @return the entries of the pool, {@link ObjectPoolEntryImpl}s
    */
   public synchronized Object[] getEntries()
   {
      return m_entries.toArray();
   }

   /**
    * @param object an object
    * @return the entry that holds it, or null when it is not in the pool
    */
   public synchronized ObjectPoolEntry getEntry(Object object)
   {
      for (int i = 0; i < m_entries.size(); i++)
      {
         ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl)m_entries.get(i);
         if (entry.getObject() == object)
            return entry;
      }
      return null;
   }

   /**
    * @return the entry for a request among those of its key that can take another user, or
    *         null when a new object is to be made
    */
   private ObjectPoolEntryImpl select(ObjectRequest request)
   {
      long now = System.currentTimeMillis();
      List candidates = new ArrayList();
      for (int i = 0; i < m_entries.size(); i++)
      {
         ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl)m_entries.get(i);
         Object key = entry.getKey();
         if ((key == null ? request.getKey() == null : key.equals(request.getKey()))
            && entry.canTakeUser() && !entry.isExpired(now))
            candidates.add(entry);
      }
      if (m_selector != null)
         return (ObjectPoolEntryImpl)m_selector.select(request,
            (ObjectPoolEntry[])candidates.toArray(new ObjectPoolEntry[candidates.size()]));
      return candidates.isEmpty() ? null : (ObjectPoolEntryImpl)candidates.get(0);
   }

   private int countUnused()
   {
      int count = 0;
      for (int i = 0; i < m_entries.size(); i++)
      {
         if (((ObjectPoolEntryImpl)m_entries.get(i)).m_users <= 0)
            count++;
      }
      return count;
   }

   /**
    * Destroys the unused objects that have been idle for the idle timeout.
    */
   private synchronized void reap() throws ObjectPoolException
   {
      if (m_idleTimeout <= 0)
         return;
      long now = System.currentTimeMillis();
      Object[] entries = getEntries();
      for (int i = 0; i < entries.length; i++)
      {
         ObjectPoolEntryImpl entry = (ObjectPoolEntryImpl)entries[i];
         if (entry.m_users <= 0 && now - entry.m_lastUsed >= m_idleTimeout)
            destroyEntry(entry);
      }
   }

   /**
    * The reaper thread: reaps every half idle timeout until the pool stops.
    */
   private void reapUntilStopped()
   {
      try
      {
         while (m_started)
         {
            Thread.sleep(Math.max(1, m_idleTimeout / 2));
            reap();
         }
      }
      catch (InterruptedException e)
      {
         // the pool stopped
      }
      catch (ObjectPoolException e)
      {
         // nothing is thrown by destroyEntry for entries of this pool
      }
   }

   private ObjectManager m_manager;
   private ObjectSelector m_selector;
   private boolean m_checkOnAcquire;
   private boolean m_checkOnRelease;
   private int m_cacheLimit;
   private long m_idleTimeout;
   private int m_maximumLimit;
   private boolean m_reaperEnabled = true;
   private boolean m_reaperAsynchronous = true;
   private int m_startLimit;
   private boolean m_started;
   private Thread m_reaper;
   private List m_entries = new ArrayList();
}
