package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * Marks, per thread, that a JSP page is running.
 */
public class JspIdentifier
{
   public static final String CLASS = JspIdentifier.class.getName();

   private static final ThreadLocal s_executing = new ThreadLocal();
   private static final ThreadLocal s_depth = new ThreadLocal();

   public static void setExecutingJsp(boolean executing)
   {
      s_executing.set(Boolean.valueOf(executing));
   }

   public static boolean isExecutingJsp()
   {
      return Boolean.TRUE.equals(s_executing.get());
   }

   /**
    * Counts one more page running on this thread (pages include pages).
    */
   public static void setJsp()
   {
      s_depth.set(new Integer(getDepth() + 1));
   }

   public static void unsetJsp()
   {
      s_depth.set(new Integer(Math.max(getDepth() - 1, 0)));
   }

   /**
    * @return true if a page runs on this thread
    */
   public static boolean isJsp()
   {
      return getDepth() > 0;
   }

   private static int getDepth()
   {
      Integer depth = (Integer)s_depth.get();
      return depth != null ? depth.intValue() : 0;
   }
}
