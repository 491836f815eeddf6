package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Elements of a deployment descriptor kept by a key, in the order they were put; an element put
 * under a key already held replaces the earlier one.
 */
public abstract class KeyedStore
{
   public static final String CLASS = KeyedStore.class.getName();

   /**
    * @param descriptor the deployment descriptor the elements belong to
    */
   protected KeyedStore(DeploymentDescriptor descriptor)
   {
      m_descriptor = descriptor;
   }

   /**
    * @param element the element to keep under its key
    */
   public void put(Object element)
   {
      m_elements.put(getKey(element), element);
   }

   /**
    * @param key a key
    * @return the element kept under it, or null
    */
   public Object get(String key)
   {
      return m_elements.get(key);
   }

   /**
    * @return the number of elements
    */
   public int size()
   {
      return m_elements.size();
   }

   /**
    * @return the elements in the order they were put
    */
   protected Enumeration elements()
   {
      return new Vector(m_elements.values()).elements();
   }

   /**
    * @return the deployment descriptor the elements belong to
    */
   public DeploymentDescriptor getDeploymentDescriptor()
   {
      return m_descriptor;
   }

   /**
    * @param element an element of this store
    * @return its key
    */
   protected abstract String getKey(Object element);

   private DeploymentDescriptor m_descriptor;
   private Map m_elements = new LinkedHashMap();
}
