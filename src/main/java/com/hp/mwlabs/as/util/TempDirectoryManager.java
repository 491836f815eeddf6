package com.hp.mwlabs.as.util;

import java.io.File;

/**
 * Gives the folder where the server keeps its temporary files.
 */
public class TempDirectoryManager
{
   public static final String CLASS = TempDirectoryManager.class.getName();

   /**
    * @return the path of the folder {@code hpas} under {@code java.io.tmpdir}, made when missing
    */
   public static String getTempDirPath()
   {
      File dir = new File(System.getProperty("java.io.tmpdir"), "hpas");
      dir.mkdirs();
      return dir.getAbsolutePath();
   }
}
