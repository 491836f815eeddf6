package samples.mdb;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.transaction.UserTransaction;

/**
 * A sample message-driven bean (TaskBean, and the same as NewsBean and AuditBean): it prints each
 * text message on the server's console and, if the message names a JMSReplyTo queue, answers
 * there through the server's JMS service, in the bean's transaction if it has one. A text that starts
 * with "fail" fails on its first delivery, after the answer is sent: the answer is rolled back
 * and the message delivered again.
 */
public class TaskBean implements MessageDrivenBean, MessageListener
{
   public void setMessageDrivenContext(MessageDrivenContext context)
   {
      m_context = context;
   }

   public void ejbCreate()
   {
   }

   public void ejbRemove()
   {
   }

   public void onMessage(Message message)
   {
      try
      {
         InitialContext naming = new InitialContext();
         String name = (String)naming.lookup("java:comp/env/name");
         String text = message instanceof TextMessage ? ((TextMessage)message).getText()
            : String.valueOf(message);
         boolean again = message.getJMSRedelivered();
         // a bean-managed bean (one with a UserTransaction) does its work in a transaction of
         // its own; the container rolls back one it leaves open
         UserTransaction transaction = null;
         try
         {
            transaction = m_context.getUserTransaction();
            transaction.begin();
         }
         catch (IllegalStateException containerManaged)
         {
         }
         String answer = name + " (run as " + runAs() + ") took: " + text
            + (again ? " (delivered again)" : "");
         System.out.println(answer);
         Destination replyTo = message.getJMSReplyTo();
         if (replyTo != null)
         {
            QueueConnection conn = ((QueueConnectionFactory)naming.lookup(
               "java:comp/env/jms/QueueConnectionFactory")).createQueueConnection();
            try
            {
               // a transacted session takes part in the bean's transaction
               boolean transacted = ((Boolean)naming.lookup("java:comp/env/replyInTransaction"))
                  .booleanValue();
               QueueSession session = conn.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);
               session.createProducer(replyTo).send(session.createTextMessage(answer));
            }
            finally
            {
               conn.close();
            }
         }
         if (text != null && text.startsWith("fail") && !again)
         {
            System.out.println(name + " fails on: " + text);
            throw new EJBException("failing on " + text);
         }
         if (transaction != null)
            transaction.commit();
      }
      catch (EJBException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new EJBException(e);
      }
   }

   /**
    * @return the role the bean's code runs as
    */
   private static String runAs()
   {
      Subject subject = Subject.getSubject(AccessController.getContext());
      if (subject == null)
         return "nobody";
      for (Iterator it = subject.getPrincipals().iterator(); it.hasNext();)
         return ((Principal)it.next()).getName();
      return "nobody";
   }

   private MessageDrivenContext m_context;
}
