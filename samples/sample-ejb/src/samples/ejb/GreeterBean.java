/*
 * Stateless session bean whose greet reads the env entry greeting through its own lookup and joins
 * it to the caller's name. lookup resolves any name relative to java:comp/env, so remote callers
 * can read the bean's environment. fail throws on purpose.
 */
package samples.ejb;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The sample stateless session bean: a greeting from its environment, lookups in its
 * java:comp/env, and a failing method.
 */
public class GreeterBean implements SessionBean
{
   public void ejbCreate()
   {
   }

   public String greet(String name)
   {
      try
      {
         // A greeting of "Hello" and the name "Ann" give "Hello, Ann"; a missing entry is wrapped
         // as EJBException.
         return lookup("greeting") + ", " + name;
      }
      catch (NamingException e)
      {
         throw new EJBException(e);
      }
   }

   public Object lookup(String name) throws NamingException
   {
      return new InitialContext().lookup("java:comp/env/" + name);
   }

   public void fail(String message)
   {
      // A runtime exception, so the container treats it as a system exception rather than an
      // application one.
      throw new IllegalStateException(message);
   }

   public void setSessionContext(SessionContext context)
   {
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
}
