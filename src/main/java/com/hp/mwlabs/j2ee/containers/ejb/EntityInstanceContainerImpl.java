package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * The container's object for one instance of an entity bean with bean-managed persistence, for
 * any such bean (it stands for the per-bean <code>InstanceContainer_Impl</code> classes a code
 * generator would make). Container-managed beans use {@link CMPEntityEjbBean} itself.
 */
public class EntityInstanceContainerImpl extends EntityEjbBean
{
   public static final String CLASS = EntityInstanceContainerImpl.class.getName();

   public EntityInstanceContainerImpl()
   {
   }
}
