package com.hp.mwlabs.j2ee.containers.ejb;

import java.lang.reflect.Method;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The client object of an entity bean's home, remote or local interface (see
 * {@link EjbDelegator}). An entity's object holds only its primary key.
 */
public class EntityDelegator extends EjbDelegator
{
   public static final String CLASS = EntityDelegator.class.getName();

   /**
    * @param home the bean's home
    * @param pk the entity's primary key, or null for a home
    * @param intf 1 remote, 2 local, 3 remote home, 4 local home
    */
   public EntityDelegator(EntityHomeImpl home, Object pk, int intf)
   {
      super(home, intf);
      m_entityHome = home;
      m_pk = pk;
   }

   protected Object getIdentity()
   {
      return m_pk;
   }

   protected void removeFromHome(Object arg) throws Throwable
   {
      if (arg instanceof Handle)
         m_entityHome.remove((Handle)arg, m_intf);
      else
         m_entityHome.remove(arg, m_intf);
   }

   protected Object createOrFind(Method method, Object[] args) throws Throwable
   {
      return method.getName().startsWith("create") ? m_entityHome.create(method, args, m_intf)
         : m_entityHome.find(method, args, m_intf);
   }

   protected Object invokeBean(Method method, Object[] args) throws Throwable
   {
      return m_entityHome.invoke(m_pk, method, args, m_intf);
   }

   protected Object invokeObject(Object proxy, Method method, Object[] args) throws Throwable
   {
      String name = method.getName();
      if (name.equals("getPrimaryKey"))
         return m_pk;
      if (name.equals("getHandle"))
         return new EjbHandle((EJBObject)proxy, m_entityHome.getInterfaceClass(1));
      return invokeBean(method, args);
   }

   private EntityHomeImpl m_entityHome;
   private Object m_pk;
}
