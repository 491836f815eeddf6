package com.hp.mwlabs.j2ee.containers.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;

/**
 * The IIOP side of the EJB container: an ORB listening on a loopback address with a naming
 * service of its own, where the remote homes are exported and bound under their names in the
 * server's naming, so that application clients in other JVMs can call them. Each object is
 * exported through a proxy of its interfaces that exports in turn the remote objects its calls
 * return (the EJB objects a home creates, the home of an EJB object).
 */
public class IiopExporter
{
   public static final String CLASS = IiopExporter.class.getName();

   /**
    * @param host the address the ORB listens on and names in its references
    * @param port the port of the ORB and its naming service
    */
   public IiopExporter(String host, int port)
   {
      m_host = host;
      m_port = port;
   }

   /**
    * @param host the host of the ORB (the server's, or the one a client calls)
    * @param port its port
    * @param server true to listen on the port and run the naming service there
    * @return a new ORB whose initial reference <code>NameService</code> is the server's naming
    * @throws Exception if the ORB cannot be made
    */
   public static ORB createORB(String host, int port, boolean server) throws Exception
   {
      // gmbal, the ORB's management layer, fails on Java 17 unless told to pass over this case
      if (System.getProperty(GMBAL_PROPERTY) == null)
         System.setProperty(GMBAL_PROPERTY, "true");
      Properties properties = new Properties();
      properties.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
      properties.setProperty("org.omg.CORBA.ORBInitialHost", host);
      properties.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
      // initial:max:backoff%:max single wait (ms): a server that is down is reported in seconds
      properties.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts",
         "250:5000:100:2000");
      if (server)
      {
         properties.setProperty("com.sun.corba.ee.ORBServerHost", host);
         properties.setProperty("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
      }
      ORB orb = ORB.init(new String[0], properties);
      if (server)
         new com.sun.corba.ee.impl.naming.cosnaming.TransientNameService(
            (com.sun.corba.ee.spi.orb.ORB)orb, "NameService");
      return orb;
   }

   /**
    * Starts the ORB and its naming service, and makes the ORB the server's
    * ({@link ServiceRepository#getORB()}).
    *
    * @throws Exception if the ORB cannot listen
    */
   public synchronized void start() throws Exception
   {
      m_orb = createORB(m_host, m_port, true);
      m_naming = NamingContextExtHelper.narrow(m_orb.resolve_initial_references("NameService"));
      ServiceRepository.setORB(m_orb);
   }

   /**
    * Exports a remote home and binds it in the ORB's naming; a home bound before under the
    * name is unexported.
    *
    * @param name the name of the home in the server's naming (parts separated by /)
    * @param home the home
    * @throws Exception if the home cannot be exported or bound
    */
   public synchronized void bind(String name, Remote home) throws Exception
   {
      Remote exported = export(home);
      NameComponent[] path = m_naming.to_name(name);
      NamingContext context = m_naming;
      for (int i = 0; i < path.length - 1; i++)
      {
         NameComponent[] part = new NameComponent[] { path[i] };
         try
         {
            context = context.bind_new_context(part);
         }
         catch (AlreadyBound e)
         {
            context = org.omg.CosNaming.NamingContextHelper.narrow(context.resolve(part));
         }
      }
      m_naming.rebind(path, (org.omg.CORBA.Object)PortableRemoteObject.toStub(exported));
      Remote previous = (Remote)m_bound.put(name, home);
      if (previous != null && previous != home)
         unexport(previous);
   }

   /**
    * Unbinds a name bound by {@link #bind} and unexports its home. Other names are ignored.
    *
    * @param name the name of the home
    * @throws Exception if the naming cannot unbind it
    */
   public synchronized void unbind(String name) throws Exception
   {
      Remote home = (Remote)m_bound.remove(name);
      if (home == null)
         return;
      m_naming.unbind(m_naming.to_name(name));
      unexport(home);
   }

   /**
    * Shuts the ORB down; the server has no ORB after this.
    */
   public synchronized void stop()
   {
      ServiceRepository.setORB(null);
      if (m_orb != null)
      {
         // destroy leaves the listener open: it is closed first, so that the port is free again
         Iterator acceptors = ((com.sun.corba.ee.spi.orb.ORB)m_orb).getTransportManager()
            .getAcceptors().iterator();
         while (acceptors.hasNext())
            ((com.sun.corba.ee.spi.transport.Acceptor)acceptors.next()).close();
         m_orb.destroy();
      }
      m_orb = null;
      m_bound.clear();
      synchronized (m_exported)
      {
         m_exported.clear();
      }
   }

   /**
    * @return the exported proxy of a remote object, made and exported on first use
    */
   Remote export(Remote target) throws Exception
   {
      synchronized (m_exported)
      {
         Remote exported = (Remote)m_exported.get(target);
         if (exported == null)
         {
            ClassLoader loader = target.getClass().getClassLoader();
            exported = (Remote)Proxy.newProxyInstance(loader, target.getClass().getInterfaces(),
               new Exporting(target));
            PortableRemoteObject.exportObject(exported);
            // the ORB loads the interfaces of the stub through the thread's context class loader
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(loader);
            try
            {
               ((Stub)PortableRemoteObject.toStub(exported)).connect(m_orb);
            }
            finally
            {
               thread.setContextClassLoader(previous);
            }
            m_exported.put(target, exported);
         }
         return exported;
      }
   }

   private void unexport(Remote target)
   {
      Remote exported;
      synchronized (m_exported)
      {
         exported = (Remote)m_exported.remove(target);
      }
      try
      {
         if (exported != null)
            PortableRemoteObject.unexportObject(exported);
      }
      catch (NoSuchObjectException e)
      {
         // not exported any more
      }
   }

   /**
    * The handler of an exported proxy: calls the object, and exports the remote objects the
    * call returns; a stateful EJB object removed by the call is unexported. Proxies are equal only to
    * themselves.
    */
   private class Exporting implements InvocationHandler
   {
      Exporting(Remote target)
      {
         m_target = target;
      }

      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
         // the ORB finds the tie of an exported object by equality: each proxy is its own
         if (method.getName().equals("equals") && method.getDeclaringClass() == Object.class)
            return Boolean.valueOf(proxy == args[0]);
         if (method.getName().equals("hashCode") && method.getDeclaringClass() == Object.class)
            return new Integer(System.identityHashCode(proxy));
         Object result;
         try
         {
            result = method.invoke(m_target, args);
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
         // the EJB objects of a stateless home are equal and share one exported proxy: they stay
         if (method.getName().equals("remove") && method.getParameterTypes().length == 0
            && !((EJBObject)m_target).getEJBHome().getEJBMetaData().isStatelessSession())
            unexport(m_target);
         if (result instanceof Remote && !(result instanceof Stub))
            return export((Remote)result);
         return result;
      }

      private Remote m_target;
   }

   private static final String GMBAL_PROPERTY =
      "org.glassfish.gmbal.no.multipleUpperBoundsException";

   private String m_host;
   private int m_port;
   private ORB m_orb;
   private NamingContextExt m_naming;
   /**
    * The homes by name.
    */
   private Map m_bound = new HashMap();
   /**
    * The exported proxies by the object they stand for.
    */
   private Map m_exported = new HashMap();
}
