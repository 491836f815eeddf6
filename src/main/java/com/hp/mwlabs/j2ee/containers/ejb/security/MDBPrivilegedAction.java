package com.hp.mwlabs.j2ee.containers.ejb.security;

import com.hp.mwlabs.j2ee.containers.ejb.mdb.MessageDrivenBeanAdapter;

import java.security.PrivilegedAction;

import javax.jms.Message;

/**
 * Hands a message to a message-driven bean instance; run with the bean's run-as subject
 * (<code>Subject.doAs</code>), so that the bean's code runs as its run-as role.
 */
public class MDBPrivilegedAction implements PrivilegedAction
{
   public static final String CLASS = MDBPrivilegedAction.class.getName();

   /**
    * @param manager the run-as identity of the bean
    * @param bean the bean instance
    * @param message the message
    * @param ejbName the name of the bean
    */
   public MDBPrivilegedAction(CurrentSubjectManager manager, MessageDrivenBeanAdapter bean,
      Message message, String ejbName)
   {
      m_manager = manager;
      m_bean = bean;
      m_message = message;
      m_ejbName = ejbName;
   }

   /**
    * @return null, once the bean has taken the message
    */
   public Object run()
   {
      m_bean.onMessage(m_message);
      return null;
   }

   private CurrentSubjectManager m_manager;
   private MessageDrivenBeanAdapter m_bean;
   private Message m_message;
   private String m_ejbName;
}
