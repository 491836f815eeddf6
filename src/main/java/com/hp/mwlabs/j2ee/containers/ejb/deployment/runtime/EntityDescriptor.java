package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The descriptor of an entity bean: its persistence-type and whether it is reentrant.
 */
public class EntityDescriptor extends DeploymentDescriptor
{
   public static final String CLASS = EntityDescriptor.class.getName();

   /**
    * @param entity the entity element of ejb-jar.xml
    */
   public EntityDescriptor(Element entity)
   {
      super(entity);
      m_reentrant = "True".equalsIgnoreCase(DomUtils.getTextFromTagName(entity, "reentrant"));
      m_containerManaged = "Container".equals(
         DomUtils.getTextFromTagName(entity, "persistence-type"));
   }

   protected boolean isSession()
   {
      return false;
   }

   /**
    * @return true if the bean is reentrant
    */
   public boolean isReentrant()
   {
      return m_reentrant;
   }

   /**
    * @return true if the persistence-type is Container
    */
   public boolean isContainerManaged()
   {
      return m_containerManaged;
   }

   private boolean m_reentrant;
   private boolean m_containerManaged;
}
