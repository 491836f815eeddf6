package com.hp.mw.common.util.jar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

/**
 * Static helpers for jar and zip archives.
 */
public class JarUtils
{
   public static final String CLASS = JarUtils.class.getName();

   /**
    * Copies an archive into a folder, under a new name that keeps its extension.
    *
    * @param archive the URL of the archive
    * @param targetDir the folder to copy it into
    * @return the copy, opened
    */
   public static ZipFile deployArchive(URL archive, String targetDir) throws Exception
   {
      String name = new File(archive.getPath()).getName();
      int dot = name.lastIndexOf('.');
      File copy = File.createTempFile(dot > 2 ? name.substring(0, dot) : "lib" + name,
         dot > 0 ? name.substring(dot) : null, new File(targetDir));
      InputStream in = archive.openStream();
      try
      {
         Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      finally
      {
         in.close();
      }
      return new ZipFile(copy);
   }
}
