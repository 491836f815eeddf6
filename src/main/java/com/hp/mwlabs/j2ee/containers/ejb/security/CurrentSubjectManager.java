package com.hp.mwlabs.j2ee.containers.ejb.security;

import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.DeploymentDescriptorCommon;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

import com.sun.security.auth.UserPrincipal;

/**
 * Keeps the subject a bean runs as on the current thread, by bean name. The container has no
 * security realm yet: a bean's run-as subject holds just the principal of the run-as role its
 * descriptor names (empty when it names none), which the bean's code runs as; no subject is
 * kept on the thread, so there is nothing to remove.
 */
public class CurrentSubjectManager
{
   public static final String CLASS = CurrentSubjectManager.class.getName();

   public CurrentSubjectManager()
   {
   }

   /**
    * @param dd the descriptor of the bean whose run-as identity is wanted
    */
   public CurrentSubjectManager(DeploymentDescriptorCommon dd)
   {
      m_dd = dd;
   }

   /**
    * @return the read-only subject of the run-as role of the bean, never null
    */
   public Subject getRunAsSubject()
   {
      Set principals = new HashSet();
      if (m_dd != null && m_dd.isRunAs() && m_dd.getRunAsRoleName() != null)
         principals.add(new UserPrincipal(m_dd.getRunAsRoleName()));
      return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
   }

   /**
    * Drops the subject the named bean runs as on this thread.
    *
    * @param ejbName the name of the bean
    */
   public void removeCurrentContext(String ejbName)
   {
   }

   private DeploymentDescriptorCommon m_dd;
}
