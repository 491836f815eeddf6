package com.hp.mwlabs.samples;

import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.TransformationContext;

import javax.servlet.http.HttpServletResponse;

/**
 * A custom step of the sample transformations: it sets the content type of the response, to the
 * docType attribute when the caller gives one, else to the step's contentType input, and passes
 * its input on.
 */
public class ContentTypeStep
{
   public Transformable setContentType(Transformable t, TransformationContext context)
   {
      String type = (String)context.getAttribute("docType");
      HttpServletResponse response = (HttpServletResponse)context.getAttribute("HttpServletResponse");
      response.setContentType(type != null && type.length() > 0 ? type : context.getInputParameter("contentType"));
      return t;
   }
}
