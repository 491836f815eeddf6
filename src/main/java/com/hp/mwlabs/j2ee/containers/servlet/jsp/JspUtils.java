package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.File;

/**
 * Names of the servlet classes generated for pages: the folders of the page path give the
 * package (under <code>jsp</code>), the file name the class, each made a legal Java name.
 */
public class JspUtils
{
   public static final String CLASS = JspUtils.class.getName();

   private static final String[] KEYWORDS = { "abstract", "assert", "boolean", "break", "byte",
      "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else",
      "enum", "extends", "false", "final", "finally", "float", "for", "goto", "if", "implements",
      "import", "instanceof", "int", "interface", "long", "native", "new", "null", "package",
      "private", "protected", "public", "return", "short", "static", "strictfp", "super",
      "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "void",
      "volatile", "while", "var", "record", "yield" };

   /**
    * @param jspPath the page's path, e.g. <code>/new/a-b.jsp</code>
    * @return the package of its servlet, e.g. <code>jsp._new</code>
    */
   public static String getServletPackageNameForJspPath(String jspPath)
   {
      StringBuffer name = new StringBuffer("jsp");
      String[] parts = jspPath.split("/");
      for (int i = 0; i < parts.length - 1; i++)
      {
         if (parts[i].length() > 0)
            name.append('.').append(mangle(parts[i]));
      }
      return name.toString();
   }

   /**
    * @param jspPath the page's path, e.g. <code>/new/a-b.jsp</code>
    * @return the class of its servlet, e.g. <code>a_002db_jsp</code>
    */
   public static String getServletClassNameForJspPath(String jspPath)
   {
      return mangle(jspPath.substring(jspPath.lastIndexOf('/') + 1));
   }

   /**
    * @return the class's path in the directory without extension
    */
   public static String getBaseFileName(String packageName, String className, File directory)
   {
      String relative = (packageName != null ? packageName.replace('.', File.separatorChar)
         + File.separator : "") + className;
      return directory != null ? new File(directory, relative).getPath() : relative;
   }

   /**
    * A legal Java identifier for a name: characters other than letters and digits become
    * <code>_xxxx_</code> (their hex code), a leading digit or a keyword gets a leading
    * <code>_</code>; a dot becomes <code>_</code>.
    */
   static String mangle(String name)
   {
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < name.length(); i++)
      {
         char c = name.charAt(i);
         if (c == '.')
            out.append('_');
         else if (Character.isJavaIdentifierPart(c) && c != '_' && c != '$')
            out.append(c);
         else
            out.append('_').append(Integer.toHexString(0x10000 | c).substring(1)).append('_');
      }
      String mangled = out.toString();
      if (mangled.length() == 0 || !Character.isJavaIdentifierStart(mangled.charAt(0)))
         return "_" + mangled;
      for (int i = 0; i < KEYWORDS.length; i++)
      {
         if (KEYWORDS[i].equals(mangled))
            return "_" + mangled;
      }
      return mangled;
   }
}
