package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>security-role-ref</code> elements of one servlet, by role name.
 */
public class SecurityRoleReferences
{
   public static final String CLASS = SecurityRoleReferences.class.getName();

   /**
    * @param reference a reference to keep under its role name
    */
   public void add(SecurityRoleReference reference)
   {
      m_references.put(reference.getName(), reference);
   }

   /**
    * @param roleName a role name the servlet code uses
    * @return its reference, or null
    */
   public SecurityRoleReference getSecurityRoleReference(String roleName)
   {
      return (SecurityRoleReference)m_references.get(roleName);
   }

   private Map m_references = new HashMap();
}
