package com.hp.mwlabs.as.services.jms;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.config.JMSConnectionConfig;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;

import java.util.HashMap;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Pings the pooled connections every <code>ping-interval</code> with the ping class of their
 * connection configuration. A connection whose ping fails is marked invalid and its exception
 * listener told; invalid connections are dropped from the pool and closed, so that the next
 * request makes a new connection.
 */
public class DeadJmsConnectionMonitor extends Thread
{
   public static final String CLASS = DeadJmsConnectionMonitor.class.getName();

   /**
    * The ping class name that means no ping.
    */
   public static final String NO_PING = "none";

   /**
    * @param pool the pool whose connections are pinged
    */
   public DeadJmsConnectionMonitor(JMSConnectionPool pool)
   {
      super("jms-dead-connection-monitor");
      setDaemon(true);
      m_pool = pool;
   }

   public void run()
   {
      while (m_running)
      {
         try
         {
            sleep(JMSConfigurationRepositoryManager.getConnectionMonitorPingDelay());
         }
         catch (InterruptedException e)
         {
            // stopRunning interrupts the sleep
         }
         if (m_running)
            pingConnections();
      }
   }

   /**
    * Ends the monitor after its current round.
    */
   public void stopRunning()
   {
      m_running = false;
      interrupt();
   }

   /**
    * Pings each pooled connection once, and drops the dead ones from the pool: those whose ping
    * failed and those the vendor has already reported broken.
    */
   protected void pingConnections()
   {
      Object[] conns = m_pool.getObjects();
      for (int i = 0; i < conns.length; i++)
      {
         JMSServiceConnection conn = (JMSServiceConnection)conns[i];
         JMSConnectionConfig config = conn.m_config;
         JmsPing ping = null;
         if (conn.isValid() && config.isPingEnabled()
            && !NO_PING.equals(config.getPingClassName()))
            ping = getPing(config.getPingClassName());
         if (ping != null)
         {
            try
            {
               ping.ping(conn.m_standardConn);
            }
            catch (Exception e)
            {
               m_logger.warn("deadConnection", conn.getPoolKey(), e.toString());
               conn.setValid(false);
               notifyListener(conn, e);
            }
         }
         if (!conn.isValid())
            dropConnection(conn);
      }
   }

   /**
    * Tells the exception listener of a dead connection.
    */
   private void notifyListener(JMSServiceConnection conn, Exception cause)
   {
      try
      {
         ExceptionListener listener = conn.getExceptionListener();
         if (listener != null)
            listener.onException(cause instanceof JMSException ? (JMSException)cause
               : new JMSException(cause.toString()));
      }
      catch (Exception e)
      {
         m_logger.debug("cantNotifyListener", e.toString());
      }
   }

   /**
    * Takes a dead connection out of the pool and closes its vendor connection.
    */
   private void dropConnection(JMSServiceConnection conn)
   {
      try
      {
         ObjectPoolEntry entry = m_pool.getEntry(conn);
         if (entry != null)
            m_pool.destroyEntry(entry);
         conn.closeActualConnection();
      }
      catch (Exception e)
      {
         m_logger.debug("cantDropConnection", e.toString());
      }
   }

   /**
    * @return the ping of a class, made once; null if it cannot be made
    */
   private JmsPing getPing(String className)
   {
      JmsPing ping = (JmsPing)m_pings.get(className);
      if (ping == null)
      {
         try
         {
            ping = (JmsPing)Class.forName(className).newInstance();
            m_pings.put(className, ping);
         }
         catch (Throwable t)
         {
            m_logger.warn("cantCreatePing", className, t.toString());
         }
      }
      return ping;
   }

   private Logger m_logger = LogChannelFactory.getChannel("jmsLogChannel").getLogger();
   private JMSConnectionPool m_pool;
   private HashMap m_pings = new HashMap();
   private volatile boolean m_running = true;
}
