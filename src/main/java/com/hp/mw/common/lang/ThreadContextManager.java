package com.hp.mw.common.lang;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps a stack of named property layers for each thread. A property is looked up from the top
 * layer down, so a pushed layer hides the properties of the same name beneath it until it is
 * popped.
 */
public class ThreadContextManager
{
   public static final String CLASS = ThreadContextManager.class.getName();

   /**
    * Pushes a new, empty layer on the current thread's stack.
    *
    * @param name the name of the layer
    */
   public static void pushContextLayer(String name)
   {
      getLayers().addFirst(new Layer(name));
   }

   /**
    * Pops the layers of the current thread down to and including the top layer of a name;
    * nothing happens when no layer has that name.
    *
    * @param name the name of the layer
    */
   public static void popContextLayer(String name)
   {
      LinkedList layers = getLayers();
      for (int i = 0; i < layers.size(); i++)
      {
         if (((Layer)layers.get(i)).m_name.equals(name))
         {
            for (int j = 0; j <= i; j++)
               layers.removeFirst();
            return;
         }
      }
   }

   /**
    * Sets a property in the top layer of the current thread, pushing an unnamed layer when the
    * stack is empty.
    *
    * @param key the name of the property
    * @param value its value
    */
   public static void setContextProperty(String key, Object value)
   {
      LinkedList layers = getLayers();
      if (layers.isEmpty())
         pushContextLayer("");
      ((Layer)layers.getFirst()).m_properties.put(key, value);
   }

   /**
    * @param key the name of the property
    * @return the value in the topmost layer that holds the property, or null
    */
   public static Object getContextProperty(String key)
   {
      LinkedList layers = getLayers();
      for (int i = 0; i < layers.size(); i++)
      {
         Map properties = ((Layer)layers.get(i)).m_properties;
         if (properties.containsKey(key))
            return properties.get(key);
      }
      return null;
   }

   private static LinkedList getLayers()
   {
      LinkedList layers = (LinkedList)m_layers.get();
      if (layers == null)
      {
         layers = new LinkedList();
         m_layers.set(layers);
      }
      return layers;
   }

   /**
    * One named layer of properties.
    */
   private static class Layer
   {
      Layer(String name)
      {
         m_name = name;
      }

      private String m_name;
      private Map m_properties = new HashMap();
   }

   private static ThreadLocal m_layers = new ThreadLocal();
}
