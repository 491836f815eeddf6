package com.hp.mw.xtf.transformlets.xsltc.exec;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.xtf.transformlets.xsltc.AbstractTransletResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The translet of one stylesheet, compiled by an XSLTC command line such as
 * <code>java -cp xalan.jar:serializer.jar org.apache.xalan.xsltc.cmdline.Compile</code>, to which
 * <code>-d</code> (the folder), <code>-p</code> (the package), <code>-o</code> (the class) and
 * the stylesheet are added.
 */
public class TransletResource extends AbstractTransletResource
{
   public static final String CLASS = TransletResource.class.getName();

   /**
    * @param url the stylesheet
    * @param xsltcCommand the compiler's command line
    * @param destDirectory the folder of the translet classes
    * @param packageName the package of the translet
    * @param baseClassName the class name, before its version
    */
   public TransletResource(String url, String xsltcCommand, String destDirectory, String packageName, String baseClassName)
   {
      super(url, destDirectory, packageName, baseClassName);
      m_xsltcCommand = xsltcCommand;
   }

   /**
    * @return whether the compiler made the class
    */
   protected boolean compile()
   {
      List command = new ArrayList(Arrays.asList(m_xsltcCommand.trim().split("\\s+")));
      command.addAll(Arrays.asList(new String[] { "-d", m_destDirectory, "-p", m_packageName, "-o", getClassName() }));
      if (m_urlString.startsWith(FILE_PROTOCOL_IDENTIFYER))
         command.add(m_urlString.substring(FILE_PROTOCOL_IDENTIFYER.length()));
      else
      {
         if (m_urlString.indexOf("://") > 0)
            command.add("-u");
         command.add(m_urlString);
      }
      try
      {
         Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
         byte[] output = process.getInputStream().readAllBytes();
         // The compiler may end with 0 after reporting errors, so the class must be there too.
         if (process.waitFor() == 0 && new File(m_destDirectory, m_packageName.replace('.', File.separatorChar) + File.separator + getClassName() + ".class").exists())
            return true;
         System.out.println(new String(output));
      }
      catch (Exception e)
      {
         System.out.println(ResourceManager.formatString(CLASS, "notRun", "notRun", command, e));
      }
      return false;
   }

   private String m_xsltcCommand;
}
