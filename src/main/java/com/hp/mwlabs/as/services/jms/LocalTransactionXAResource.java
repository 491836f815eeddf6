package com.hp.mwlabs.as.services.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of a transacted session on a connection without XA: it lets the vendor's local
 * transaction of the session follow a JTA transaction. The transaction's own vendor session (or,
 * where the session has none, the one made before the transaction) is committed or rolled back
 * when the transaction is; prepare always votes yes, so such a session takes part as the last
 * resource of a transaction.
 */
public class LocalTransactionXAResource implements XAResource
{
   public static final String CLASS = LocalTransactionXAResource.class.getName();

   /**
    * @param sessions the vendor sessions of the service session, by transaction
    */
   public LocalTransactionXAResource(TxToSessionMap sessions)
   {
      m_sessions = sessions;
   }

   public void start(Xid xid, int flags) throws XAException
   {
      if ((flags & (TMJOIN | TMRESUME)) == 0)
         m_sessions.putXid(xid);
   }

   public void end(Xid xid, int flags) throws XAException
   {
   }

   public int prepare(Xid xid) throws XAException
   {
      return XA_OK;
   }

   public void commit(Xid xid, boolean onePhase) throws XAException
   {
      Session session = session(xid);
      try
      {
         if (session != null)
            session.commit();
      }
      catch (JMSException e)
      {
         throw failed(XAException.XA_HEURRB, e);
      }
   }

   public void rollback(Xid xid) throws XAException
   {
      Session session = session(xid);
      try
      {
         if (session != null)
            session.rollback();
      }
      catch (JMSException e)
      {
         throw failed(XAException.XAER_RMERR, e);
      }
   }

   public void forget(Xid xid) throws XAException
   {
   }

   public Xid[] recover(int flag) throws XAException
   {
      return new Xid[0];
   }

   public boolean isSameRM(XAResource other) throws XAException
   {
      return other == this;
   }

   public int getTransactionTimeout() throws XAException
   {
      return m_timeout;
   }

   public boolean setTransactionTimeout(int seconds) throws XAException
   {
      m_timeout = seconds;
      return true;
   }

   /**
    * @return the vendor session of a transaction; where the work ran on the session made before
    *         the transaction (a message listener's), that one
    */
   private Session session(Xid xid) throws XAException
   {
      Session session = m_sessions.getSession(xid);
      if (session == null)
      {
         m_sessions.putXidForNoTx(xid);
         session = m_sessions.getSession(xid);
      }
      return session;
   }

   private static XAException failed(int code, JMSException cause)
   {
      XAException e = new XAException(code);
      e.initCause(cause);
      return e;
   }

   private TxToSessionMap m_sessions;
   private int m_timeout;
}
