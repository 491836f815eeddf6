package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.net.URL;

/**
 * What a translation of one page needs from the JSP servlet: the web application's resources,
 * the compile class path and the tag libraries.
 */
public interface TranslatorContext
{
   public static final String CLASS = TranslatorContext.class.getName();

   /**
    * @param path a path in the web application, starting with <code>/</code>
    * @return the resource, or null if there is none
    */
   public URL getResource(String path);

   /**
    * @return the class path to compile pages with, or null for the JVM's
    */
   public String getClassPath();

   /**
    * @return the extension folders, or null
    */
   public String getExtDirs();

   /**
    * @param prefix the prefix the page gives the library
    * @param uri the library's URI, as the XML view names it
    * @return the library
    */
   public TagLibraryInfoImpl getTagLibraryInfo(String prefix, String uri)
      throws java.net.MalformedURLException, javax.xml.parsers.ParserConfigurationException,
         java.io.IOException, org.xml.sax.SAXException;
}
