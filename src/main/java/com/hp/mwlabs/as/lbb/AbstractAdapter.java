package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Adapter;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * What the adapters of the load-balancing front share: their properties, the copying of request
 * headers and of streams, and their MBean, registered under
 * <code>&lt;server&gt;:type=LBBAdapter,name=&lt;front&gt;,adapter=&lt;suffix&gt;</code> with the
 * {@link Adapter} methods as its attributes and operations.
 */
public abstract class AbstractAdapter implements Adapter
{
   public static final String CLASS = AbstractAdapter.class.getName();

   /**
    * @return the adapter's properties, names to values
    */
   public Map getProperties()
   {
      return m_properties;
   }

   /**
    * Copies a stream to its end.
    *
    * @param in the bytes to copy
    * @param out where they go
    * @param bufSize the size of the copy buffer
    * @throws IOException if the bytes cannot be read or written
    */
   public static void copyStream(InputStream in, OutputStream out, int bufSize) throws IOException
   {
      byte[] buffer = new byte[bufSize > 0 ? bufSize : 1024];
      for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
         out.write(buffer, 0, count);
   }

   /**
    * Adds the client's headers to a connection, each value of each, except the hop-by-hop
    * <code>Connection</code> and <code>Keep-Alive</code> headers.
    *
    * @param in the client request
    * @param con the connection to the target
    */
   public void copyRequestHeaders(HttpRequestInputStream in, Connection con)
   {
      for (Enumeration names = in.getHeaderNames(); names.hasMoreElements();)
      {
         String name = (String)names.nextElement();
         if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Keep-Alive"))
            continue;
         for (Enumeration values = in.getHeaders(name); values.hasMoreElements();)
            con.addHeader(name, (String)values.nextElement());
      }
   }

   /**
    * Registers this adapter as an MBean.
    *
    * @param server the agent to register it in
    * @param instanceName the name of the front
    * @param serverName the name of the server, the MBean's domain
    * @throws LBBException if the MBean cannot be registered
    */
   public void registerAdapterMBean(MBeanServer server, String instanceName, String serverName)
      throws LBBException
   {
      try
      {
         Hashtable keys = new Hashtable();
         keys.put("type", "LBBAdapter");
         keys.put("name", instanceName);
         keys.put("adapter", getMBeanSuffix());
         ObjectName name = new ObjectName(serverName, keys);
         server.registerMBean(new StandardMBean(this, Adapter.class), name);
         m_server = server;
         m_name = name;
      }
      catch (Exception e)
      {
         throw new LBBException(CLASS, "cannotRegister", e);
      }
   }

   /**
    * Unregisters the adapter's MBean.
    */
   public void destroy()
   {
      try
      {
         if (m_name != null && m_server.isRegistered(m_name))
            m_server.unregisterMBean(m_name);
      }
      catch (Exception e)
      {
         m_log.warn("cannotUnregister", m_name, e);
      }
      m_name = null;
   }

   /**
    * @return the last key of the adapter's MBean name, after its protocol
    */
   protected abstract String getMBeanSuffix();

   /**
    * The adapter's properties.
    */
   protected Map m_properties = new HashMap();

   private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();
   private MBeanServer m_server;
   private ObjectName m_name;
}
