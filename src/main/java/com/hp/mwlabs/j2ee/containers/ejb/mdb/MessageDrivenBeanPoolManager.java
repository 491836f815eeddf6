/*
 * Supplies the object pool with message-driven bean instances, then judges and disposes of them.
 * createObject loads the class named in the request's BeanPoolKey through the owning
 * MessageEjbBean's class loader and instantiates it. It wraps the instance together with the key
 * and a context chosen by whether the owner is container-managed. checkObject reports the
 * wrapper's valid flag, and destroyObject calls remove only on beans that are still valid.
 */
package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

import javax.ejb.MessageDrivenBean;

public class MessageDrivenBeanPoolManager implements ObjectManager
{

   private Logger m_logger =
      LogChannelFactory.getChannel("ejbContainer").getLogger();
   /**
     Class name.
    */
   private static final String CLASS =
      MessageDrivenBeanPoolManager.class.getName();

   public ObjectDescription createObject(ObjectRequest request)
      throws ObjectPoolException {

      BeanPoolKey key = (BeanPoolKey) request.getKey();

      EjbClassLoader classLoader =
         ((MessageEjbBean)request.getOwner()).getClassLoader();
      // Decides the context type: CmtMessageDrivenContext for container-managed beans,
      // BmtMessageDrivenContext otherwise.
      boolean isContainerManaged =
         ((MessageEjbBean)request.getOwner()).isContainerManaged();
      ContainerMessageBean containerBean = null;

      try {
	 containerBean =
	    new ContainerMessageBean(createBeanInstance(key.getClassName(), classLoader),
				     key,
				     createMessageContext(isContainerManaged));
      }
      catch(EjbContainerException ce) {
	 // Creation failures are rewrapped as ObjectPoolException, the only checked exception this
	 // method declares.
	 throw new ObjectPoolException(CLASS, "cantCreateObject",
	                               ce);
      }

      return new DefaultObjectDescription(containerBean,
                                          containerBean.getClass().getName(),
                                          key,
                                          1,
                                          0L);
   }

   public boolean checkObject(ObjectPoolEntry entry) {
      return ((ContainerMessageBean)((ObjectDescription)entry).getObject()).isValid();
   }

   public void destroyObject(ObjectPoolEntry entry) {
      m_logger.enter(CLASS, "destroyObject");

      // Invalid beans are dropped without calling remove.
      if (((ContainerMessageBean) ((ObjectDescription) entry).getObject()).isValid()) {
         m_logger.debug("callingRemove");
         // Any Throwable from remove is logged as a warning and swallowed, so destroying an entry
         // never fails here.
         try {
            ((ContainerMessageBean) ((ObjectDescription) entry).getObject()).remove();
         }
         catch (Throwable t) {
            m_logger.warn("ejbRemoveThrewException", t.toString());
         }
      }
   }

   private MessageDrivenBean createBeanInstance(
      String className, EjbClassLoader classLoader)
      throws EjbContainerException {

      MessageDrivenBean bean = null;
      Class clazz = null;

      try {
	 // Loads through the bean's own EjbClassLoader, so that loader, not this class's loader,
	 // resolves the class.
	 clazz = classLoader.loadClass(className);
      }
      catch(ClassNotFoundException ce) {
	 m_logger.error("loadClass", ce.toString());
	 throw new EjbContainerException(
	    ResourceManager.formatString(
	       CLASS, "loadClass", ce.toString()));
      }

      try {
	 // Class.newInstance needs an accessible no-argument constructor. An inaccessible one gives
	 // IllegalAccessException, and an abstract class or interface gives InstantiationException;
	 // each is logged and rethrown as EjbContainerException.
	 bean = (MessageDrivenBean)clazz.newInstance();
      }
      catch (IllegalAccessException iae) {
	 m_logger.error("createInstance", iae.toString());
	 throw new EjbContainerException(
	    ResourceManager.formatString(
	       CLASS, "createInstance", iae.toString()));
      }
      catch (InstantiationException ie) {
	 m_logger.error("createInstance", ie.toString());
	 throw new EjbContainerException(
	    ResourceManager.formatString(
	       CLASS, "createInstance", ie.toString()));
      }

      return bean;
   }

   private MessageDrivenContext createMessageContext(boolean isContainerManaged)
   {
      if(isContainerManaged)
         return new CmtMessageDrivenContext();
      else
         return new BmtMessageDrivenContext();
   }
}
