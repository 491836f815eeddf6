package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The client object of a session bean's home, remote or local interface (see
 * {@link EjbDelegator}). A stateful object holds its instance; the calls of a stateless object
 * go to any instance of the home's pool.
 */
public class SessionDelegator extends EjbDelegator
{
   public static final String CLASS = SessionDelegator.class.getName();

   /**
    * @param home the bean's home
    * @param bean the stateful instance, or null for a home or a stateless object
    * @param intf 1 remote, 2 local, 3 remote home, 4 local home
    */
   public SessionDelegator(SessionHomeImpl home, SessionInstanceContainerImpl bean, int intf)
   {
      super(home, intf);
      m_sessionHome = home;
      m_bean = bean;
   }

   protected Object getIdentity()
   {
      return m_bean;
   }

   protected void removeFromHome(Object arg) throws Throwable
   {
      if (arg instanceof Handle)
         m_sessionHome.remove((Handle)arg);
      else
         m_sessionHome.remove(arg);
   }

   protected Object createOrFind(Method method, Object[] args) throws Throwable
   {
      return m_sessionHome.create(method.getName(), method.getParameterTypes(), args, m_intf);
   }

   protected Object invokeBean(Method method, Object[] args) throws Throwable
   {
      return m_sessionHome.invoke(m_bean, method, args, m_intf);
   }

   protected Object invokeObject(Object proxy, Method method, Object[] args) throws Throwable
   {
      String name = method.getName();
      if (name.equals("getHandle"))
         return m_bean != null ? m_bean.hpmw_getHandle()
            : new EjbHandle((EJBObject)proxy, m_sessionHome.getInterfaceClass(1));
      if (name.equals("remove"))
         return m_bean == null ? null : invokeBean(method, args);
      throw new RemoteException(ResourceManager.getString(SessionEjbBean.CLASS, "getPrimaryKey",
         "Session objects have no primary key"));
   }

   private SessionHomeImpl m_sessionHome;
   private SessionInstanceContainerImpl m_bean;
}
