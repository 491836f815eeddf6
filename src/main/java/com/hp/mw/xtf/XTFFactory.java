package com.hp.mw.xtf;

import com.hp.mw.xtf.logging.Logger;

import java.util.Hashtable;

/**
 * Gives the transformation engine of a transformation file. The file is read once and kept for
 * all callers; each call gets its own engine, so the attributes one request sets are not seen by
 * another.
 */
public class XTFFactory
{
   public static final String CLASS = XTFFactory.class.getName();

   /**
    * @param transformationXMLFile a URL, a resource of the calling application's class loader, or
    *        a path; null or "" for none, which knows no transformation
    * @param logger where the engine and its transformlets write messages
    * @return an engine over the transformations of the file
    */
   public static XTF getInstance(String transformationXMLFile, Logger logger)
   {
      String name = transformationXMLFile == null ? "" : transformationXMLFile;
      TransformationXMLFile file;
      synchronized (m_files)
      {
         file = (TransformationXMLFile)m_files.get(name);
         if (file == null)
         {
            file = new TransformationXMLFile(name, logger);
            m_files.put(name, file);
         }
      }
      return new XTF(file, logger);
   }

   private static Hashtable m_files = new Hashtable();
}
