package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.MessageDrivenBean;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * A pooled instance of a message-driven bean class: made with its context and
 * <code>ejbCreate</code>, it takes messages until it is removed with <code>ejbRemove</code>.
 */
public class ContainerMessageBean extends MessageDrivenBeanAdapter
{
   public static final String CLASS = ContainerMessageBean.class.getName();

   /**
    * Sets the bean's context and calls its <code>ejbCreate()</code>.
    *
    * @param bean the new bean instance
    * @param key the key of its pool
    * @param context its context
    * @throws EjbContainerException if the bean has no <code>ejbCreate()</code> or either call
    *    fails
    */
   public ContainerMessageBean(MessageDrivenBean bean, BeanPoolKey key,
      MessageDrivenContext context) throws EjbContainerException
   {
      m_bean = bean;
      m_key = key;
      try
      {
         bean.setMessageDrivenContext(context);
         Method create = bean.getClass().getMethod("ejbCreate", new Class[0]);
         create.invoke(bean, new Object[0]);
      }
      catch (InvocationTargetException e)
      {
         throw new EjbContainerException(ResourceManager.formatString(CLASS, "createFailed",
            "The bean {0} cannot be created: {1}", key, e.getTargetException().toString()));
      }
      catch (Exception e)
      {
         throw new EjbContainerException(ResourceManager.formatString(CLASS, "createFailed",
            "The bean {0} cannot be created: {1}", key, e.toString()));
      }
   }

   public void onMessage(Message message)
   {
      ((MessageListener)m_bean).onMessage(message);
   }

   /**
    * Calls the bean's <code>ejbRemove()</code>.
    */
   public void remove()
   {
      m_bean.ejbRemove();
   }

   /**
    * @return the name of the bean's application
    */
   public String getApplicationName()
   {
      return m_key.getApplicationName();
   }

   /**
    * @return the key of the bean's pool
    */
   public BeanPoolKey getKey()
   {
      return m_key;
   }

   private MessageDrivenBean m_bean;
   private BeanPoolKey m_key;
}
