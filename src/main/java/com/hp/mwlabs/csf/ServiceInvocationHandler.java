package com.hp.mwlabs.csf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler of a context proxy: runs each call on the target with the thread context class loader
 * of the service that owns the target.
 */
public class ServiceInvocationHandler implements InvocationHandler
{
   public static final String CLASS = ServiceInvocationHandler.class.getName();

   /**
    * @param target the object the calls go to
    * @param loader the context class loader of the owning service
    */
   public ServiceInvocationHandler(Object target, ClassLoader loader)
   {
      m_target = target;
      m_loader = loader;
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(m_loader);
      try
      {
         return method.invoke(m_target, args);
      }
      catch (InvocationTargetException e)
      {
         throw e.getTargetException();
      }
      finally
      {
         thread.setContextClassLoader(previous);
      }
   }

   private Object m_target;
   private ClassLoader m_loader;
}
