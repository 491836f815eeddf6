package com.hp.mwlabs.j2ee.containers.ejb.mdb.serversession;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.jms.JMSServiceSession;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A server session of a connection consumer: a bean of its own and, for each batch of messages,
 * the session that the consumer loads them into. {@link #start()} runs the session on the
 * server's executor, which hands the messages to the bean; the session is then closed and the
 * server session goes back to its pool.
 */
public class ServerSession implements javax.jms.ServerSession
{
   public static final String CLASS = ServerSession.class.getName();

   /**
    * @param executorManager runs the sessions
    * @param bean the bean that takes this server session's messages
    * @param pool the pool this server session goes back to
    */
   public ServerSession(ExecutorManager executorManager, MessageEjbBean bean,
      ServerSessionObjectPoolService pool)
   {
      m_executorManager = executorManager;
      m_bean = bean;
      m_pool = pool;
   }

   /**
    * @param session a new session of the bean's connection, for the next batch of messages
    */
   public void setSession(Session session)
   {
      m_session = session;
      m_bean.setupTxAttribute(session);
   }

   /**
    * @return the vendor session behind the session, with the bean as its listener: the vendor's
    *    connection consumer loads the messages into it
    */
   public Session getSession() throws JMSException
   {
      m_session.setMessageListener(m_bean);
      return ((JMSServiceSession)m_session).getActualSession();
   }

   /**
    * Runs the session on a thread of the server's executor.
    */
   public void start() throws JMSException
   {
      final Session session = m_session;
      try
      {
         m_executorManager.execute(new Executable()
         {
            public void execute()
            {
               try
               {
                  session.run();
               }
               finally
               {
                  done(session);
               }
            }
         });
      }
      catch (EjbContainerException e)
      {
         done(session);
         throw new JMSException(ResourceManager.formatString(CLASS, "cantStart",
            "Cannot run the server session: {0}", e.getMessage()));
      }
   }

   /**
    * @return the bean of this server session
    */
   public MessageEjbBean getBean()
   {
      return m_bean;
   }

   /**
    * Closes a session that has run and gives this server session back to its pool.
    */
   private void done(Session session)
   {
      try
      {
         session.close();
      }
      catch (JMSException e)
      {
         m_logger.warn("cantClose", e.toString());
      }
      try
      {
         m_pool.release(this);
      }
      catch (Exception e)
      {
         m_logger.warn("cantRelease", e.toString());
      }
   }

   private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private ExecutorManager m_executorManager;
   private MessageEjbBean m_bean;
   private ServerSessionObjectPoolService m_pool;
   private Session m_session;
}
