/*
 * A loop tag: doStartTag resets the round to 1 and doAfterBody advances it, and both ask next
 * whether the body runs again.
 */
package com.hp.mwlabs.samples.tags;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Repeats its body <code>times</code> times, with the round in the page attribute <code>var</code>.
 */
public class RepeatTag extends TagSupport
{
   public void setTimes(int times)
   {
      m_times = times;
   }

   public void setVar(String var)
   {
      m_var = var;
   }

   public int doStartTag()
   {
      m_round = 1;
      return next();
   }

   public int doAfterBody()
   {
      m_round++;
      // next answers EVAL_BODY_INCLUDE, which only doStartTag may return, so it becomes
      // EVAL_BODY_AGAIN here.
      return next() == SKIP_BODY ? SKIP_BODY : EVAL_BODY_AGAIN;
   }

   private int next()
   {
      // With times 3 the rounds are 1, 2 and 3, while times 0 skips the body at once.
      if (m_round > m_times)
         return SKIP_BODY;
      pageContext.setAttribute(m_var, new Integer(m_round));
      return EVAL_BODY_INCLUDE;
   }

   private int m_times;
   private int m_round;
   private String m_var;
}
