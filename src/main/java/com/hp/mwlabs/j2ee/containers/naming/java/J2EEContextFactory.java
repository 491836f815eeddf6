package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.UserTransaction;

import org.w3c.dom.Element;

/**
 * Builds the <code>java:</code> context of a J2EE component (a bean, a web application, an
 * application client) from the environment of its deployment descriptor:
 * <ul>
 * <li><code>java:comp/env/&lt;env-entry-name&gt;</code>: the env-entry value, of its
 *    env-entry-type;</li>
 * <li><code>java:comp/env/&lt;ejb-ref-name&gt;</code>: a link to the home bound in the server's
 *    naming ({@link ServiceRepository#getNamingContext()}) under the name the reference group
 *    maps the reference to, else its ejb-link (the part after <code>#</code>), else the
 *    reference name without a leading <code>ejb/</code>; for an ejb-local-ref the same name
 *    under <code>local/</code>;</li>
 * <li><code>java:comp/env/&lt;res-ref-name&gt;</code> and
 *    <code>&lt;resource-env-ref-name&gt;</code>: a Reference of the res-type with the addresses
 *    <code>resource.name</code> (the name the reference group maps it to, else the reference
 *    name) and <code>resource.authorization</code> (res-auth), resolved on each lookup through
 *    the server's {@link com.hp.mwlabs.j2ee.naming.ReferenceResolver};</li>
 * <li><code>java:comp/UserTransaction</code> and <code>java:comp/ORB</code> when given.</li>
 * </ul>
 */
public class J2EEContextFactory
{
   public static final String CLASS = J2EEContextFactory.class.getName();

   /**
    * @param dd the descriptor whose environment is read, or null for none
    * @param referenceGroup a Map from reference names to names in the server's naming (or to
    *    resource names), or null
    * @param application the application of the component
    * @param userTransaction bound as <code>java:comp/UserTransaction</code> if not null
    * @param orb bound as <code>java:comp/ORB</code> if not null
    * @return the component's <code>java:</code> context
    * @throws NamingException if an entry of the environment is malformed
    */
   public static JavaContext createContext(EnvironmentDescriptor dd, Object referenceGroup,
      Application application, UserTransaction userTransaction, Object orb)
      throws NamingException
   {
      JavaContext context = new JavaContext(ServiceRepository.getNamingContext(), null);
      if (userTransaction != null)
         context.rebind("java:comp/UserTransaction", userTransaction);
      if (orb != null)
         context.rebind("java:comp/ORB", orb);
      Element environment = dd == null ? null : dd.getEnvironmentElement();
      if (environment == null)
         return context;
      Map references = referenceGroup instanceof Map ? (Map)referenceGroup : null;
      Vector entries = DomUtils.getChildElements(environment);
      for (Enumeration e = entries.elements(); e.hasMoreElements();)
      {
         Element entry = (Element)e.nextElement();
         String kind = entry.getNodeName();
         if (kind.equals("env-entry"))
         {
            String value = DomUtils.getTextFromTagName(entry, "env-entry-value");
            if (value != null)
               context.rebind(ENV + text(entry, "env-entry-name"),
                  toValue(text(entry, "env-entry-type"), value));
         }
         else if (kind.equals("ejb-ref") || kind.equals("ejb-local-ref"))
         {
            String name = text(entry, "ejb-ref-name");
            String target = references == null ? null : (String)references.get(name);
            String link = DomUtils.getTextFromTagName(entry, "ejb-link");
            if (target == null && link != null)
               target = link.substring(link.indexOf('#') + 1);
            if (target == null)
               target = name.startsWith("ejb/") ? name.substring(4) : name;
            context.rebind(ENV + name,
               new LinkRef(kind.equals("ejb-ref") ? target : "local/" + target));
         }
         else if (kind.equals("resource-ref") || kind.equals("resource-env-ref"))
         {
            boolean env = kind.equals("resource-env-ref");
            String name = text(entry, env ? "resource-env-ref-name" : "res-ref-name");
            String target = references == null ? null : (String)references.get(name);
            Reference ref = new Reference(text(entry, env ? "resource-env-ref-type" : "res-type"));
            ref.add(new StringRefAddr("resource.name", target == null ? name : target));
            String auth = DomUtils.getTextFromTagName(entry, "res-auth");
            ref.add(new StringRefAddr("resource.authorization", auth == null ? "Container" : auth));
            context.rebind(ENV + name, ref);
         }
      }
      return context;
   }

   /**
    * @return the text of a required child element
    */
   private static String text(Element entry, String tag) throws NamingException
   {
      String text = DomUtils.getTextFromTagName(entry, tag);
      if (text == null)
         throw new NamingException(ResourceManager.formatString(CLASS, "missingElement",
            "{0} lacks the element {1}", entry.getNodeName(), tag));
      return text;
   }

   /**
    * @return the env-entry value as an object of its type
    */
   private static Object toValue(String type, String value) throws NamingException
   {
      try
      {
         if (type.equals("java.lang.Character"))
            return new Character(value.charAt(0));
         return Class.forName(type).getConstructor(new Class[] { String.class })
            .newInstance(new Object[] { value });
      }
      catch (Exception e)
      {
         throw new NamingException(ResourceManager.formatString(CLASS, "badEnvEntry",
            "The env-entry value {0} is not a {1}", value, type));
      }
   }

   private static final String ENV = "java:comp/env/";
}
