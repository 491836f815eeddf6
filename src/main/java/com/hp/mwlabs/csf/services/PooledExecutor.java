/*
 * Runs submitted Executables on a fixed pool of daemon threads, as a kernel service. The context
 * comes first, then initializeService reads the pool size from the root element of a copy of the
 * configuration, startService builds the pool, and stopService shuts it down. After that, execute
 * reports the pool's refusal as an ExecutionException.
 */
package com.hp.mwlabs.csf.services;

import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.w3c.dom.Element;

/**
 * The kernel's {@link Executor} service: a pool of daemon threads whose size is the
 * <code>threads</code> attribute of its configuration element (16 by default).
 */
public class PooledExecutor implements Executor, Service, Animatable
{
   public static final String CLASS = PooledExecutor.class.getName();

   public void setServiceContext(ServiceContext context)
   {
      m_context = context;
   }

   public void initializeService() throws ServiceException
   {
      Element config = m_context.cloneConfiguration().getDocument().getDocumentElement();
      // A padded value such as " 8 " parses as 8 after trim; a non-numeric value throws
      // NumberFormatException out of initializeService.
      if (config != null && config.hasAttribute("threads"))
         m_threads = Integer.parseInt(config.getAttribute("threads").trim());
   }

   public void startService() throws ServiceException
   {
      // The size is fixed here, so the threads value must be read before this call, and a value of
      // zero or less makes newFixedThreadPool throw IllegalArgumentException.
      m_pool = Executors.newFixedThreadPool(m_threads, new ThreadFactory()
      {
         public Thread newThread(Runnable runnable)
         {
            // The count names threads executor-1, executor-2 and so on, and a thread the pool
            // replaces takes the next number.
            Thread thread = new Thread(runnable, "executor-" + (++m_created));
            thread.setDaemon(true);
            return thread;
         }
      });
   }

   public void stopService() throws ServiceException
   {
      // Tasks already queued still run, but new ones are refused, which execute turns into an
      // ExecutionException.
      m_pool.shutdown();
   }

   public void destroyService() throws ServiceException
   {
   }

   public void execute(final Executable executable, ExecutionContext context)
      throws ExecutionException
   {
      try
      {
         m_pool.execute(new Runnable()
         {
            public void run()
            {
               executable.execute();
            }
         });
      }
      catch (RejectedExecutionException e)
      {
         throw new ExecutionException(ResourceManager.getString(CLASS, "rejected",
            "The executor is stopped"), e);
      }
   }

   private ServiceContext m_context;
   private int m_threads = 16;
   private int m_created;
   private ExecutorService m_pool;
}
