package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Application;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An application of the load-balancing front: its context path and the target URLs that serve
 * it, taken in turn unless the request's session is bound to one of them.
 */
public class ApplicationImpl implements Application
{
   public static final String CLASS = ApplicationImpl.class.getName();

   /**
    * @param contextPath the context path, e.g. <code>/sample</code>
    * @param requireHostResolution whether the client's address and host go to the target
    * @param sessionStateEnabled whether the session state header goes to the target
    */
   public ApplicationImpl(String contextPath, boolean requireHostResolution,
      boolean sessionStateEnabled)
   {
      m_contextPath = contextPath;
      m_requireHostResolution = requireHostResolution;
      m_sessionStateEnabled = sessionStateEnabled;
   }

   public String getContextPath()
   {
      return m_contextPath;
   }

   public boolean isRequireHostResolution()
   {
      return m_requireHostResolution;
   }

   /**
    * @return true if the session state header (<code>HPLBB</code>) goes to the target
    */
   public boolean isSessionStateEnabled()
   {
      return m_sessionStateEnabled;
   }

   /**
    * @param url a target that serves the application
    */
   public void addTarget(URL url)
   {
      m_targets.add(url);
   }

   /**
    * @param affinityURL the target the request's session is bound to, or null
    * @return that target, else the application's next target in turn; null if there is none
    */
   public synchronized URL chooseTarget(String affinityURL)
   {
      try
      {
         if (affinityURL != null)
            return new URL(affinityURL);
      }
      catch (MalformedURLException e)
      {
      }
      if (m_targets.isEmpty())
         return null;
      m_next = (m_next + 1) % m_targets.size();
      return (URL)m_targets.get(m_next);
   }

   private String m_contextPath;
   private boolean m_requireHostResolution;
   private boolean m_sessionStateEnabled;
   private List m_targets = new ArrayList();
   private int m_next = -1;
}
