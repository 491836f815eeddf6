package samples.client;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import samples.ejb.Counter;
import samples.ejb.CounterHome;
import samples.ejb.Greeter;
import samples.ejb.GreeterHome;

/**
 * The sample application client: prints its env-entry, then calls the sample beans of the
 * running server over IIOP through its ejb-refs. The first argument is the name to greet.
 */
public class GreeterClient
{
   public static void main(String[] args) throws Exception
   {
      String name = args.length > 0 ? args[0] : "World";
      Context context = new InitialContext();
      System.out.println("message=" + context.lookup("java:comp/env/message"));
      GreeterHome greeterHome = (GreeterHome)PortableRemoteObject.narrow(
         context.lookup("java:comp/env/ejb/Greeter"), GreeterHome.class);
      Greeter greeter = greeterHome.create();
      System.out.println("greet=" + greeter.greet(name));
      CounterHome counterHome = (CounterHome)PortableRemoteObject.narrow(
         context.lookup("java:comp/env/ejb/Counter"), CounterHome.class);
      Counter counter = counterHome.create(41);
      System.out.println("counter=" + counter.increment());
      counter.remove();
   }
}
