package com.hp.mw.as;

/**
 * The properties of the response to one request: a bag of named values that the
 * listener, the dispatcher and the request objects share. Names of the container's own
 * properties are framed by <code>$</code>, e.g. <code>$RESPONSE$</code>.
 */
public interface ResponseContext
{
   /**
    * @param name the name of the property
    * @return its value, or null if it is not set
    */
   public Object getProperty(String name);

   /**
    * @param name the name of the property
    * @param value its new value; null removes it
    */
   public void setProperty(String name, Object value);

   /**
    * @param name the name of the property
    * @return true if the property is set
    */
   public boolean hasProperty(String name);
}
