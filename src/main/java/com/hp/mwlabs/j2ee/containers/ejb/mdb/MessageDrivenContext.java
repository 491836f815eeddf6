package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.lang.LocalizedIllegalStateException;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.TimerService;

import com.sun.security.auth.UserPrincipal;

/**
 * The context of a message-driven bean. A message-driven bean has no home and no caller of its
 * own: the caller is the anonymous one and asking for a role is refused. The transaction methods
 * depend on who demarcates the transactions, the container or the bean.
 */
public abstract class MessageDrivenContext implements javax.ejb.MessageDrivenContext
{
   public static final String CLASS = MessageDrivenContext.class.getName();

   public EJBHome getEJBHome()
   {
      throw new LocalizedIllegalStateException(CLASS, "noHome");
   }

   public EJBLocalHome getEJBLocalHome()
   {
      throw new LocalizedIllegalStateException(CLASS, "noHome");
   }

   public Properties getEnvironment()
   {
      return new Properties();
   }

   public Identity getCallerIdentity()
   {
      throw new LocalizedIllegalStateException(CLASS, "deprecated");
   }

   public boolean isCallerInRole(Identity role)
   {
      throw new LocalizedIllegalStateException(CLASS, "deprecated");
   }

   public Principal getCallerPrincipal()
   {
      return ANONYMOUS;
   }

   public boolean isCallerInRole(String roleName)
   {
      throw new LocalizedIllegalStateException(CLASS, "noCallerRole");
   }

   public TimerService getTimerService()
   {
      throw new LocalizedIllegalStateException(CLASS, "noTimerService");
   }

   private static final Principal ANONYMOUS = new UserPrincipal("anonymous");
}
