/*
 * Stands in for the SonicMQ broker (and is the broker of the generic JMS provider): starts the
 * ActiveMQ 5.17.6 broker from target/lib on 127.0.0.1, in memory, without JMX, and runs it until
 * its standard input ends or it is stopped. Run it with Java's source launcher:
 *
 *     java -cp 'target/lib/*' stubs/StandInBroker.java [port, default 61710]
 */
import org.apache.activemq.broker.BrokerService;

public class StandInBroker
{
   public static void main(String[] args) throws Exception
   {
      String port = args.length > 0 ? args[0] : "61710";
      BrokerService broker = new BrokerService();
      broker.setBrokerName("hpas-broker");
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.addConnector("tcp://127.0.0.1:" + port);
      broker.start();
      broker.waitUntilStarted();
      System.out.println("broker listening on tcp://127.0.0.1:" + port);
      while (System.in.read() != -1)
         ;
      broker.stop();
      broker.waitUntilStopped();
   }
}
