/*
 * Stores named attributes in one HashMap, with every instance method synchronized on the object
 * itself. A null value removes the name rather than being stored, so a null from getAttribute
 * always means the name is absent.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A store of named attributes; setting null removes the name.
 */
public class BasicAttributes
{
   public static final String CLASS = BasicAttributes.class.getName();

   public synchronized void setAttribute(String name, Object value)
   {
      if (value == null)
         m_attributes.remove(name);
      else
         m_attributes.put(name, value);
   }

   public synchronized Object getAttribute(String name)
   {
      return m_attributes.get(name);
   }

   public synchronized Enumeration getAttributeNames()
   {
      // The keys are copied under the lock, so the enumeration stays valid if attributes change
      // afterwards.
      return new Vector(m_attributes.keySet()).elements();
   }

   public synchronized void removeAttribute(String name)
   {
      m_attributes.remove(name);
   }

   public synchronized void removeAllAttributes()
   {
      m_attributes.clear();
   }

   /**
    * @return an enumeration without elements
    */
   public static Enumeration getEmptyEnumeration()
   {
      return new Vector().elements();
   }

   private Map m_attributes = new HashMap();
}
