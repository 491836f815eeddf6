package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * The container settings of one bean (pool sizes, read-only, passivation, message-driven
 * settings), by property name.
 */
public interface EjbConfiguration
{
   /**
    * @param name a property name
    * @return its value, or null if it is not set
    */
   public Object getProperty(String name);

   /**
    * @param name a property name
    * @return its value; false if it is not set
    */
   public boolean getBooleanProperty(String name);

   /**
    * @param name a property name
    * @return its value; 0 if it is not set or not a number
    */
   public int getIntProperty(String name);

   /**
    * @param name a property name
    * @return its value; 0 if it is not set or not a number
    */
   public long getLongProperty(String name);
}
