package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The descriptor of a session bean: its session-type and transaction-type.
 */
public class SessionDescriptor extends DeploymentDescriptor
{
   public static final String CLASS = SessionDescriptor.class.getName();

   /**
    * @param session the session element of ejb-jar.xml
    */
   public SessionDescriptor(Element session)
   {
      super(session);
      m_stateful = "Stateful".equals(DomUtils.getTextFromTagName(session, "session-type"));
      m_beanManaged = "Bean".equals(DomUtils.getTextFromTagName(session, "transaction-type"));
   }

   protected boolean isSession()
   {
      return true;
   }

   /**
    * @return true if the session-type is Stateful
    */
   public boolean isStateful()
   {
      return m_stateful;
   }

   /**
    * @return true if the session-type is not Stateful
    */
   public boolean isStateless()
   {
      return !m_stateful;
   }

   /**
    * @return true if the transaction-type is Bean
    */
   public boolean isBeanManagedTransaction()
   {
      return m_beanManaged;
   }

   /**
    * @return true if the transaction-type is not Bean
    */
   public boolean isContainerManagedTransaction()
   {
      return !m_beanManaged;
   }

   private boolean m_stateful;
   private boolean m_beanManaged;
}
