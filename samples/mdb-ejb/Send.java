/*
 * Sends a text message to the broker of the shipped configuration (127.0.0.1:61710), as a user
 * of the sample message-driven beans does, and prints the bean's answer. Run it with Java's
 * source launcher:
 *
 *     java -cp 'target/lib/*' samples/mdb-ejb/Send.java queue|topic name text [category]
 *
 * (queue tasks: TaskBean; topic news: NewsBean, which takes no category "spam").
 */
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Send
{
   public static void main(String[] args) throws Exception
   {
      String url = System.getProperty("broker", "tcp://127.0.0.1:61710");
      Connection conn = new ActiveMQConnectionFactory(url).createConnection("hpas", "hpas");
      try
      {
         conn.start();
         Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
         Destination to = args[0].equals("topic") ? (Destination)session.createTopic(args[1])
            : session.createQueue(args[1]);
         TemporaryQueue replies = session.createTemporaryQueue();
         TextMessage message = session.createTextMessage(args[2]);
         message.setJMSReplyTo(replies);
         if (args.length > 3)
            message.setStringProperty("category", args[3]);
         session.createProducer(to).send(message);
         Message answer = session.createConsumer(replies).receive(5000);
         System.out.println(answer == null ? "no answer"
            : "answer: " + ((TextMessage)answer).getText());
      }
      finally
      {
         conn.close();
      }
   }
}
