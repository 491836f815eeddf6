package com.hp.mw.xtf.util.file;

/**
 * An XSL stylesheet, parsed again when it changes.
 */
public class XSLTResourceFile extends XMLResourceFile
{
   public static final String CLASS = XSLTResourceFile.class.getName();

   /**
    * @param uri a file: or other URL, or a path
    */
   public XSLTResourceFile(String uri)
   {
      super(uri);
   }
}
