package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;

/**
 * Makes, checks and removes the pooled bean objects of an entity home: a new one has its
 * instance and setEntityContext done; one that had a system exception is not taken back; a
 * removed one has its unsetEntityContext called.
 */
public class EntityObjectManager implements ObjectManager
{
   public static final String CLASS = EntityObjectManager.class.getName();

   /**
    * @param home the home whose bean objects are pooled
    */
   public EntityObjectManager(EntityEjbHome home)
   {
      m_home = home;
   }

   public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException
   {
      try
      {
         return new DefaultObjectDescription(m_home.createInstanceContainerImpl(), CLASS, null, 1,
            0);
      }
      catch (Exception e)
      {
         throw new ObjectPoolException(CLASS, "cannotCreate", e);
      }
   }

   public boolean checkObject(ObjectPoolEntry entry)
   {
      return !((EntityEjbBean)((ObjectDescription)entry).getObject()).destroyBean();
   }

   public void destroyObject(ObjectPoolEntry entry)
   {
      ((EntityEjbBean)((ObjectDescription)entry).getObject()).processRemove();
   }

   private EntityEjbHome m_home;
}
