package com.hp.mw.xtf.transformlets.xslt;

import com.hp.mw.xtf.Transformable;

/**
 * Applies an XSL stylesheet.
 */
public interface XSLTProcessor
{
   /**
    * @param tIn the document to transform
    * @param xslSourceFileURI the stylesheet
    * @return the output, or null if the stylesheet or the transformation fails
    */
   public Transformable processXSLT(Transformable tIn, String xslSourceFileURI);
}
