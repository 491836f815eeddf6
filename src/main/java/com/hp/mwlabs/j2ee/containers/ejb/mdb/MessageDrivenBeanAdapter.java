package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

import javax.jms.Message;

/**
 * A message-driven bean instance as the container holds it: it takes the messages and knows
 * whether it may be used again.
 */
public abstract class MessageDrivenBeanAdapter implements EjbBeanMarker
{
   public static final String CLASS = MessageDrivenBeanAdapter.class.getName();

   /**
    * @param message a message for the bean
    */
   public abstract void onMessage(Message message);

   /**
    * @param valid false once the instance failed and must be discarded
    */
   public void setValid(boolean valid)
   {
      m_valid = valid;
   }

   /**
    * @return false once the instance must be discarded
    */
   public boolean isValid()
   {
      return m_valid;
   }

   private volatile boolean m_valid = true;
}
