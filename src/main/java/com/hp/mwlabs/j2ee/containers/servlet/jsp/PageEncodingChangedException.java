package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * Tells the XML view translator that a page directive changed the page's encoding, so the pass
 * starts again. Not a TranslatorException, so that no handler of those swallows it.
 */
public class PageEncodingChangedException extends Exception
{
   public static final String CLASS = PageEncodingChangedException.class.getName();

   public PageEncodingChangedException()
   {
   }
}
