package samples.ejb;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

/**
 * The sample stateful session bean: a counter whose value is kept when its transaction commits
 * and restored when it rolls back (through SessionSynchronization); a negative value cannot be
 * committed.
 */
public class CounterBean implements SessionBean, SessionSynchronization
{
   public void ejbCreate(int start)
   {
      m_value = start;
      m_committed = start;
   }

   public int increment()
   {
      return ++m_value;
   }

   public int incrementNew()
   {
      return ++m_value;
   }

   public int incrementAndFail() throws CounterException
   {
      m_value++;
      m_context.setRollbackOnly();
      throw new CounterException("rolled back at " + m_value);
   }

   public int getValue()
   {
      return m_value;
   }

   public int getCommitted()
   {
      return m_committed;
   }

   public void afterBegin()
   {
   }

   public void beforeCompletion()
   {
      if (m_value < 0)
         throw new IllegalStateException("negative count " + m_value);
   }

   public void afterCompletion(boolean committed)
   {
      if (committed)
         m_committed = m_value;
      else
         m_value = m_committed;
   }

   public void setSessionContext(SessionContext context)
   {
      m_context = context;
   }

   public void ejbRemove()
   {
   }

   public void ejbActivate()
   {
   }

   public void ejbPassivate()
   {
   }

   private SessionContext m_context;
   private int m_value;
   private int m_committed;
}
