package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a request or of its response, held in a map. Setting null removes a
 * property.
 */
public class BasicContext implements RequestContext, ResponseContext
{
   public static final String CLASS = BasicContext.class.getName();

   public Object getProperty(String name)
   {
      return m_properties.get(name);
   }

   public void setProperty(String name, Object value)
   {
      if (value == null)
         m_properties.remove(name);
      else
         m_properties.put(name, value);
   }

   public boolean hasProperty(String name)
   {
      return m_properties.containsKey(name);
   }

   private Map m_properties = new HashMap();
}
