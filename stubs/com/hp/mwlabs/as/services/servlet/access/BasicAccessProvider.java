/*
 * Stand-in for the sign-in service (access provider) that the servlet container configuration
 * names: the product's own security service cannot be had here. This one authenticates HTTP
 * Basic credentials against the users listed in its configuration element and gives each user
 * the roles listed there:
 *
 *   <access-provider name="sample-users"
 *                    class="com.hp.mwlabs.as.services.servlet.access.BasicAccessProvider">
 *     <user name="alice" password="wonderland" roles="manager staff"/>
 *   </access-provider>
 */
package com.hp.mwlabs.as.services.servlet.access;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.servlet.AccessProvider;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.Subject;

import org.w3c.dom.Element;

/**
 * Signs in users by HTTP Basic credentials checked against a list of users, passwords and roles.
 * A signed-in subject holds one {@link UserPrincipal} and one {@link RolePrincipal} per role.
 */
public class BasicAccessProvider implements AccessProvider
{
   public static final String CLASS = BasicAccessProvider.class.getName();

   /**
    * @param element the <code>access-provider</code> element, with <code>user</code> children
    */
   public BasicAccessProvider(Element element)
   {
      Vector users = DomUtils.getChildElements(element);
      for (int i = 0; i < users.size(); i++)
      {
         Element user = (Element)users.get(i);
         if ("user".equals(user.getTagName()))
         {
            String name = DomUtils.getAttributeValue(user, "name");
            m_passwords.put(name, DomUtils.getAttributeValue(user, "password", ""));
            m_roles.put(name, DomUtils.getAttributeValue(user, "roles", "").trim().split("[\\s,]+"));
         }
      }
   }

   public Subject authenticate(String authType, String credentials)
   {
      if (!"BASIC".equals(authType))
         return null;
      String decoded;
      try
      {
         decoded = new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8);
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
      int colon = decoded.indexOf(':');
      if (colon < 0)
         return null;
      String name = decoded.substring(0, colon);
      String password = (String)m_passwords.get(name);
      if (password == null || !password.equals(decoded.substring(colon + 1)))
         return null;
      Subject subject = new Subject();
      subject.getPrincipals().add(new UserPrincipal(name));
      String[] roles = (String[])m_roles.get(name);
      for (int i = 0; i < roles.length; i++)
      {
         if (roles[i].length() > 0)
            subject.getPrincipals().add(new RolePrincipal(roles[i]));
      }
      return subject;
   }

   public Principal getPrimaryPrincipal(Subject subject)
   {
      Iterator users = subject.getPrincipals(UserPrincipal.class).iterator();
      return users.hasNext() ? (Principal)users.next() : null;
   }

   public boolean isUserInRoles(Subject subject, String[] roles)
   {
      for (int i = 0; i < roles.length; i++)
      {
         if (subject.getPrincipals().contains(new RolePrincipal(roles[i])))
            return true;
      }
      return false;
   }

   /**
    * A principal of a given kind, named.
    */
   private abstract static class NamedPrincipal implements Principal, Serializable
   {
      NamedPrincipal(String name)
      {
         m_name = name;
      }

      public String getName()
      {
         return m_name;
      }

      public boolean equals(Object other)
      {
         return other != null && other.getClass() == getClass() && ((NamedPrincipal)other).m_name.equals(m_name);
      }

      public int hashCode()
      {
         return m_name.hashCode();
      }

      public String toString()
      {
         return m_name;
      }

      private String m_name;
   }

   /**
    * The principal that names a signed-in user.
    */
   public static class UserPrincipal extends NamedPrincipal
   {
      /**
       * @param name the user name
       */
      public UserPrincipal(String name)
      {
         super(name);
      }
   }

   /**
    * The principal of a role a signed-in user has.
    */
   public static class RolePrincipal extends NamedPrincipal
   {
      /**
       * @param name the role name
       */
      public RolePrincipal(String name)
      {
         super(name);
      }
   }

   private Map m_passwords = new HashMap();
   private Map m_roles = new HashMap();
}
