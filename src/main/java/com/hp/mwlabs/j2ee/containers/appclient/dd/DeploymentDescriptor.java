package com.hp.mwlabs.j2ee.containers.appclient.dd;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.IiopExporter;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.containers.naming.java.EnvironmentDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The deployment descriptor of an application client: its
 * <code>META-INF/application-client.xml</code> (display-name, env-entry, ejb-ref, resource-ref,
 * resource-env-ref) and the optional proprietary <code>META-INF/hp-application-client.xml</code>:
 * <pre>
 * &lt;hp-application-client&gt;
 *   &lt;orb host="127.0.0.1" port="18160"/&gt;
 *   &lt;reference name="ejb/Greeter" jndi-name="Greeter"/&gt;
 * &lt;/hp-application-client&gt;
 * </pre>
 * The <code>orb</code> element names the server's ORB, whose naming service holds the remote
 * homes of the deployed beans (127.0.0.1:18160 by default); a <code>reference</code> maps an
 * ejb-ref (or resource-ref) name to the name in the server, which is else the ejb-link (the part
 * after <code>#</code>), else the reference name without <code>ejb/</code>.
 */
public class DeploymentDescriptor implements EnvironmentDescriptor
{
   public static final String CLASS = DeploymentDescriptor.class.getName();

   /**
    * @param standard the content of application-client.xml
    * @param proprietary the content of hp-application-client.xml, or null
    * @throws IOException if a descriptor cannot be read or is not an application client's
    */
   public DeploymentDescriptor(InputStream standard, InputStream proprietary) throws IOException
   {
      m_client = parse(standard, "application-client");
      m_displayName = DomUtils.getTextFromTagName(m_client, "display-name");
      Element hp = proprietary == null ? null : parse(proprietary, "hp-application-client");
      Element orb = hp == null ? null : DomUtils.getFirstChildElementByTagName(hp, "orb");
      if (orb != null)
      {
         m_orbHost = DomUtils.getAttributeValue(orb, "host", m_orbHost);
         try
         {
            m_orbPort = Integer.parseInt(DomUtils.getAttributeValue(orb, "port", "18160"));
         }
         catch (NumberFormatException e)
         {
            throw new IOException(ResourceManager.formatString(CLASS, "badPort",
               "The ORB port {0} is not a number", DomUtils.getAttributeValue(orb, "port")));
         }
      }
      Map references = new HashMap();
      for (Enumeration e = hp == null ? new Vector().elements()
         : DomUtils.getChildElements(hp).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         if (child.getNodeName().equals("reference"))
            references.put(DomUtils.getAttributeValue(child, "name"),
               DomUtils.getAttributeValue(child, "jndi-name"));
      }
      for (Enumeration e = DomUtils.getChildElements(m_client).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         if (!child.getNodeName().equals("ejb-ref"))
            continue;
         String name = DomUtils.getTextFromTagName(child, "ejb-ref-name");
         String link = DomUtils.getTextFromTagName(child, "ejb-link");
         String target = (String)references.get(name);
         if (target == null && link != null)
            target = link.substring(link.indexOf('#') + 1);
         if (target == null && name != null)
            target = name.startsWith("ejb/") ? name.substring(4) : name;
         references.put(name, target);
         m_homes.put(target, DomUtils.getTextFromTagName(child, "home"));
      }
      m_references = references;
   }

   /**
    * @return the root element of a descriptor
    */
   private static Element parse(InputStream in, String root) throws IOException
   {
      Document document;
      try
      {
         document = ServiceRepository.getDocumentBuilder().parse(in);
      }
      catch (Exception e)
      {
         throw new IOException(ResourceManager.formatString(CLASS, "badDescriptor",
            "Cannot read the descriptor {0}: {1}", root, e.getMessage()));
      }
      Element element = document.getDocumentElement();
      if (!element.getNodeName().equals(root))
         throw new IOException(ResourceManager.formatString(CLASS, "wrongRoot",
            "The descriptor holds {0}, not {1}", element.getNodeName(), root));
      return element;
   }

   /**
    * @return the display-name, or null
    */
   public String getDisplayName()
   {
      return m_displayName;
   }

   /**
    * @return the application-client element, whose children make the client's environment
    */
   public Element getEnvironmentElement()
   {
      return m_client;
   }

   /**
    * @return the names in the server that the client's references map to, by reference name
    */
   public Map getProprietaryEJBReferenceGroup()
   {
      return m_references;
   }

   /**
    * @return the ORB through which the client reaches the server's homes, made on first call;
    *    null if the client has no ejb-ref
    */
   public synchronized ORB getORB()
   {
      if (m_orb == null && !m_homes.isEmpty())
      {
         try
         {
            m_orb = IiopExporter.createORB(m_orbHost, m_orbPort, false);
         }
         catch (Exception e)
         {
            throw new IllegalStateException(ResourceManager.formatString(CLASS, "noORB",
               "Cannot make the ORB: {0}", e.toString()));
         }
      }
      return m_orb;
   }

   /**
    * Looks the home of each ejb-ref up in the naming service of the server's ORB, as a stub of
    * its home interface (loaded by the thread's context class loader), and binds it in a naming
    * context under the name the reference maps to: in a client's JVM, the server's naming
    * ({@link ServiceRepository#getNamingContext()}) that the client's ejb-refs link to.
    *
    * @param naming where the homes are bound
    * @throws NamingException if a home is not found or the server cannot be reached
    */
   public void bindEJBReferences(Context naming) throws NamingException
   {
      if (m_homes.isEmpty())
         return;
      String server = m_orbHost + ":" + m_orbPort;
      NamingContextExt orbNaming;
      try
      {
         orbNaming = NamingContextExtHelper.narrow(
            getORB().resolve_initial_references("NameService"));
      }
      catch (Exception e)
      {
         throw new NamingException(ResourceManager.formatString(CLASS, "noServer",
            "Cannot reach the naming service of the ORB at {0}: {1}", server, e.toString()));
      }
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      for (Iterator it = m_homes.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry entry = (Map.Entry)it.next();
         String name = (String)entry.getKey();
         Object home;
         try
         {
            home = orbNaming.resolve_str(name);
         }
         catch (Exception e)
         {
            throw new NameNotFoundException(ResourceManager.formatString(CLASS, "noHome",
               "No home {0} in the naming of the ORB at {1}", name, server));
         }
         try
         {
            if (entry.getValue() != null)
               home = PortableRemoteObject.narrow(home,
                  Class.forName((String)entry.getValue(), false, loader));
         }
         catch (Exception e)
         {
            throw new NamingException(ResourceManager.formatString(CLASS, "badHome",
               "The home {0} is not a {1}", name, entry.getValue()));
         }
         naming.rebind(name, home);
      }
   }

   private Element m_client;
   private String m_displayName;
   private String m_orbHost = "127.0.0.1";
   private int m_orbPort = 18160;
   private Map m_references;
   /**
    * The home interface of each ejb-ref, by the name of the home in the server.
    */
   private Map m_homes = new LinkedHashMap();
   private ORB m_orb;
}
