package com.hp.mwlabs.common.naming.spi.url;

import com.hp.mw.common.util.ResourceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

/**
 * Keeps, for one URL scheme, a stack of {@link URLContextProvider}s per thread. The provider on
 * top answers the scheme's URLs on that thread: containers push a component's provider before
 * they call into the component and pop it afterwards.
 */
public class URLContextManager
{
   public static final String CLASS = URLContextManager.class.getName();

   /**
    * @param scheme the URL scheme, without the colon
    */
   public URLContextManager(String scheme)
   {
      m_scheme = scheme;
   }

   /**
    * @param scheme a URL scheme, without the colon
    * @return the one manager of the scheme in this JVM
    */
   public static URLContextManager getManager(String scheme)
   {
      synchronized (s_managers)
      {
         URLContextManager manager = (URLContextManager)s_managers.get(scheme);
         if (manager == null)
         {
            manager = new URLContextManager(scheme);
            s_managers.put(scheme, manager);
         }
         return manager;
      }
   }

   /**
    * @return the URL scheme, without the colon
    */
   public String getScheme()
   {
      return m_scheme;
   }

   /**
    * Makes a provider current on this thread, above those already pushed.
    *
    * @param provider the provider
    */
   public void pushProvider(URLContextProvider provider)
   {
      getStack().add(provider);
   }

   /**
    * Removes the topmost occurrence of a provider from this thread's stack; a provider that is
    * not on the stack is ignored.
    *
    * @param provider the provider
    */
   public void popProvider(URLContextProvider provider)
   {
      List stack = getStack();
      int i = stack.lastIndexOf(provider);
      if (i >= 0)
         stack.remove(i);
   }

   /**
    * @return the context of the scheme of the topmost provider of this thread that has one
    * @throws NamingException if no provider on this thread has a context of the scheme
    */
   public Context getContext() throws NamingException
   {
      List stack = getStack();
      for (int i = stack.size() - 1; i >= 0; i--)
      {
         URLContextAdapter adapter = ((URLContextProvider)stack.get(i)).getAdapter(this);
         if (adapter != null)
            return adapter;
      }
      throw new NoInitialContextException(ResourceManager.formatString(CLASS, "noContext",
         "No {0}: context is set on this thread", m_scheme));
   }

   /**
    * @return a context that passes each call to the context current on the calling thread at
    *    the time of the call
    */
   public Context getURLContext()
   {
      return (Context)Proxy.newProxyInstance(URLContextManager.class.getClassLoader(), new Class[] { Context.class }, new InvocationHandler()
         {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
               if (method.getDeclaringClass() == Object.class)
                  return method.invoke(this, args);
               if (method.getName().equals("close"))
                  return null;
               try
               {
                  return method.invoke(getContext(), args);
               }
               catch (InvocationTargetException e)
               {
                  throw e.getTargetException();
               }
            }
         });
   }

   private List getStack()
   {
      List stack = (List)m_stacks.get();
      if (stack == null)
      {
         stack = new ArrayList();
         m_stacks.set(stack);
      }
      return stack;
   }

   private static Map s_managers = new HashMap();
   private String m_scheme;
   private ThreadLocal m_stacks = new ThreadLocal();
}
