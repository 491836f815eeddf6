/*
 * A stateless session bean that runs its own transactions through the UserTransaction of the
 * context passed to setSessionContext, so that context must be set before any business method
 * runs. increment ends the transaction it begins, while leaveOpen and failInTransaction return or
 * throw with it still open.
 */
package samples.ejb;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

/**
 * The sample stateless bean with bean-managed transactions.
 */
public class TellerBean implements SessionBean
{
   public void ejbCreate()
   {
   }

   public int increment(Counter counter, boolean commit)
   {
      UserTransaction tx = m_context.getUserTransaction();
      try
      {
         tx.begin();
         counter.increment();
         if (commit)
            tx.commit();
         else
            tx.rollback();
         return counter.getValue();
      }
      catch (Exception e)
      {
         // Any failure, whether in begin, commit or rollback or in the counter itself, is rethrown
         // wrapped as a system exception.
         throw new EJBException(e);
      }
   }

   public void leaveOpen()
   {
      try
      {
         m_context.getUserTransaction().begin();
      }
      catch (Exception e)
      {
         throw new EJBException(e);
      }
   }

   public void failInTransaction()
   {
      leaveOpen();
      throw new IllegalStateException("failed in a transaction");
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
}
