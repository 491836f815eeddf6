package com.hp.mw.common.util.logging;

/**
 * One of the levels of {@link LogConstants}: a name, and a rank from 0 (none) to 6 (critical).
 */
public class LogLevel
{
   public static final String CLASS = LogLevel.class.getName();

   /**
    * @param name the name of the level
    * @param value the rank of the level
    */
   LogLevel(String name, int value)
   {
      m_name = name;
      m_value = value;
   }

   /**
    * @return the rank of the level, higher for the more severe
    */
   public int intValue()
   {
      return m_value;
   }

   /**
    * @return the name of the level, such as INFO
    */
   public String toString()
   {
      return m_name;
   }

   private String m_name;
   private int m_value;
}
