package com.hp.mw.xtf;

import com.hp.mw.xtf.logging.Logger;

import org.w3c.dom.Node;

/**
 * A kind of step of the transformation chains. The engine makes one instance for each
 * <code>transformlet</code> element of a transformation file and calls it for every step of that
 * type.
 */
public interface Transformlet
{
   /**
    * @param setupNode the transformlet's element in the transformation file
    * @param logger where to write messages
    */
   public void init(Node setupNode, Logger logger);

   /**
    * @param t the output of the previous step
    * @param context the attributes of this call and the inputs of this step
    * @return the output of this step, or null to abort the transformation
    */
   public Transformable transform(Transformable t, TransformationContext context);

   /**
    * Called when the transformation file is read again or given up.
    */
   public void destroy();
}
