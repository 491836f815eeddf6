package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The descriptor of an entity bean: its persistence-type, whether it is reentrant, its primary
 * key and its container-managed fields.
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
      m_primKeyClass = DomUtils.getTextFromTagName(entity, "prim-key-class");
      m_primKeyField = DomUtils.getTextFromTagName(entity, "primkey-field");
      Vector fields = new Vector();
      for (Enumeration e = DomUtils.getChildElements(entity).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         if (child.getNodeName().equals("cmp-field"))
            fields.addElement(DomUtils.getTextFromTagName(child, "field-name"));
      }
      m_cmpFields = new String[fields.size()];
      fields.copyInto(m_cmpFields);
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

   /**
    * @return the class name of the primary key
    */
   public String getPrimKeyClass()
   {
      return m_primKeyClass;
   }

   /**
    * @return the container-managed field that is the primary key, or null if the primary key
    *    class holds the key fields
    */
   public String getPrimKeyField()
   {
      return m_primKeyField;
   }

   /**
    * @return the names of the container-managed fields, in the order of ejb-jar.xml
    */
   public String[] getCmpFields()
   {
      return m_cmpFields;
   }

   private String m_primKeyClass;
   private String m_primKeyField;
   private String[] m_cmpFields;
   private boolean m_reentrant;
   private boolean m_containerManaged;
}
