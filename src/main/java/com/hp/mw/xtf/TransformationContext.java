package com.hp.mw.xtf;

/**
 * What a step sees of the transformation that runs it.
 */
public interface TransformationContext
{
   /**
    * @param name the name of an attribute set on the engine, such as HttpServletResponse
    * @return its value, or null
    */
   public Object getAttribute(String name);

   /**
    * @param name the name of an attribute or an <code>input</code> child of the step
    * @return its value, or null
    */
   public String getInputParameter(String name);
}
