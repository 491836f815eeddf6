/*
 * Appends "init", "start", "stop" or "destroy" plus the id attribute of its configuration element
 * to the shared EVENTS list, so tests can read the order in which the kernel drives each instance.
 * When the element has fail="start", start throws first.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.TransactionManager;

/**
 * Test service that records its life cycle; its configuration element names it, and with
 * fail="start" it fails to start.
 */
public class RecordingService implements Service, Animatable
{
   /**
    * Static, so all instances write to one list; this class never clears it.
    */
   public static final List EVENTS = new ArrayList();

   public void setServiceContext(ServiceContext context)
   {
      m_context = context;
   }

   public void initializeService() throws ServiceException
   {
      m_name = m_context.cloneConfiguration().getDocument().getDocumentElement()
         .getAttribute("id");
      EVENTS.add("init " + m_name);
   }

   public void startService() throws ServiceException
   {
      // Throwing here skips both the transaction manager acquire and the "start" event, so a
      // failing service records only its init.
      if ("start".equals(m_context.cloneConfiguration().getDocument().getDocumentElement()
         .getAttribute("fail")))
         throw new ServiceException(RecordingService.class.getName(), "failed");
      m_tm = m_context.acquireService(TransactionManager.class, -1, null);
      EVENTS.add("start " + m_name);
   }

   public void stopService() throws ServiceException
   {
      m_context.releaseService(m_tm);
      EVENTS.add("stop " + m_name);
   }

   public void destroyService() throws ServiceException
   {
      EVENTS.add("destroy " + m_name);
   }

   private ServiceContext m_context;
   private String m_name;
   private Object m_tm;
}
