package com.hp.mwlabs.samples;

/**
 * A bean for the sample JSP pages: a greeting whose text a request parameter may set.
 */
public class Greeting
{
   public String getText()
   {
      return m_text;
   }

   public void setText(String text)
   {
      m_text = text;
   }

   private String m_text = "Good day";
}
