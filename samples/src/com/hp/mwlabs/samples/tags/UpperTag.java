/*
 * Buffers its body and writes it upper-cased to the page's writer at the end tag; an empty body
 * leaves bodyContent null, so nothing is written.
 */
package com.hp.mwlabs.samples.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Writes its body in capitals.
 */
public class UpperTag extends BodyTagSupport
{
   public int doEndTag() throws JspException
   {
      try
      {
         if (bodyContent != null)
            pageContext.getOut().write(bodyContent.getString().toUpperCase());
      }
      catch (IOException e)
      {
         throw new JspException(e.getMessage());
      }
      return EVAL_PAGE;
   }
}
