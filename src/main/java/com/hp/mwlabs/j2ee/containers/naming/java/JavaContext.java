/*
 * Keeps every binding of a naming tree in one sorted map keyed by slash-separated paths. Each
 * subcontext is a view over that same map, with the same links, resolver and environment, and
 * differs only in its prefix. Each name first passes through key(), so "/a//b/" and "java:a/b"
 * reach the same entry from the root. A lookup returns a subcontext view when the key only
 * prefixes other keys. Listing walks the map's key range below a prefix. All map access locks the
 * shared map.
 */
package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * An in-memory naming context: the <code>java:</code> context of a component, or the server's
 * naming where the EJB homes are bound. Names are paths separated by <code>/</code>; a leading
 * <code>java:</code> makes a name absolute, so that the full URLs JNDI hands to URL contexts
 * work. Subcontexts exist as long as a name is bound under them. On lookup a {@link LinkRef} is
 * followed in the link context (the server's naming), and a {@link Reference} is resolved
 * through the {@link ReferenceResolver}; other objects are returned as bound.
 */
public class JavaContext implements URLContextAdapter, URLContextProvider
{
   /**
    * Used as the ResourceManager key for this class's messages.
    */
   public static final String CLASS = JavaContext.class.getName();

   /**
    * @param links where LinkRefs are followed, or null
    * @param resolver where References are resolved, or null for the server's reference resolver
    *    at the time of the lookup
    */
   public JavaContext(Context links, ReferenceResolver resolver)
   {
      // The root map must be a TreeMap, because isContext and children cast to it and read sorted
      // key ranges.
      this(new TreeMap(), "", links, resolver, new Hashtable());
   }

   private JavaContext(Map bindings, String prefix, Context links, ReferenceResolver resolver,
      Hashtable environment)
   {
      m_bindings = bindings;
      m_prefix = prefix;
      m_links = links;
      m_resolver = resolver;
      m_environment = environment;
   }

   /**
    * A JavaContext is also the provider of itself as the <code>java:</code> context, so that a
    * container can make it current through the JndiContextManager.
    */
   public URLContextAdapter getAdapter(URLContextManager manager)
   {
      // Any scheme other than java gets null.
      return "java".equals(manager.getScheme()) ? this : null;
   }

   public Object lookup(String name) throws NamingException
   {
      String key = key(name);
      Object value;
      synchronized (m_bindings)
      {
         value = m_bindings.get(key);
         // A bound value wins over a directory of the same path. For example, with only "env/a"
         // bound, lookup("env") finds no value, isContext("env") is true, and a view with prefix
         // "env/" is returned.
         if (value == null && (key.length() == 0 || isContext(key)))
            return subcontext(key);
      }
      if (value == null)
         throw new NameNotFoundException(name);
      // Resolution runs after the lock is released, so a link lookup or a resource provider does
      // not hold up other users of the map.
      return resolve(name, value);
   }

   public Object lookup(Name name) throws NamingException
   {
      return lookup(name.toString());
   }

   public Object lookupLink(String name) throws NamingException
   {
      // Same as lookup, so LinkRefs are followed rather than returned.
      return lookup(name);
   }

   public Object lookupLink(Name name) throws NamingException
   {
      return lookup(name.toString());
   }

   public void bind(String name, Object obj) throws NamingException
   {
      String key = key(name);
      synchronized (m_bindings)
      {
         if (m_bindings.containsKey(key))
            throw new NameAlreadyBoundException(name);
         m_bindings.put(key, obj);
      }
   }

   public void bind(Name name, Object obj) throws NamingException
   {
      bind(name.toString(), obj);
   }

   public void rebind(String name, Object obj) throws NamingException
   {
      String key = key(name);
      synchronized (m_bindings)
      {
         // Needs no parent context. For example, rebinding "java:comp/env/x" makes comp and
         // comp/env visible at once.
         m_bindings.put(key, obj);
      }
   }

   public void rebind(Name name, Object obj) throws NamingException
   {
      rebind(name.toString(), obj);
   }

   public void unbind(String name) throws NamingException
   {
      String key = key(name);
      synchronized (m_bindings)
      {
         // Removes only the exact key, and does nothing if that key is absent. Names bound below
         // it stay.
         m_bindings.remove(key);
      }
   }

   public void unbind(Name name) throws NamingException
   {
      unbind(name.toString());
   }

   public void rename(String oldName, String newName) throws NamingException
   {
      String key = key(oldName);
      synchronized (m_bindings)
      {
         if (!m_bindings.containsKey(key))
            throw new NameNotFoundException(oldName);
         // The new name is bound before the old one is removed, so a taken new name throws and
         // leaves the old binding in place. The nested bind re-enters the same monitor.
         bind(newName, m_bindings.get(key));
         m_bindings.remove(key);
      }
   }

   public void rename(Name oldName, Name newName) throws NamingException
   {
      rename(oldName.toString(), newName.toString());
   }

   public NamingEnumeration list(String name) throws NamingException
   {
      // The children are gathered and resolved now, not as the enumeration is read.
      return new Enumeration(children(name, false));
   }

   public NamingEnumeration list(Name name) throws NamingException
   {
      return list(name.toString());
   }

   public NamingEnumeration listBindings(String name) throws NamingException
   {
      return new Enumeration(children(name, true));
   }

   public NamingEnumeration listBindings(Name name) throws NamingException
   {
      return listBindings(name.toString());
   }

   public void destroySubcontext(String name) throws NamingException
   {
      // The trailing slash keeps "ab" from matching "a". It also leaves a binding of "a" itself
      // untouched while "a/b" and "a/b/c" go.
      String key = key(name) + "/";
      synchronized (m_bindings)
      {
         for (Iterator it = m_bindings.keySet().iterator(); it.hasNext();)
         {
            if (((String)it.next()).startsWith(key))
               it.remove();
         }
      }
   }

   public void destroySubcontext(Name name) throws NamingException
   {
      destroySubcontext(name.toString());
   }

   public Context createSubcontext(String name) throws NamingException
   {
      String key = key(name);
      synchronized (m_bindings)
      {
         if (m_bindings.containsKey(key))
            throw new NameAlreadyBoundException(name);
         // Nothing is stored, so a lookup of this name fails until something is bound below it.
         return subcontext(key);
      }
   }

   public Context createSubcontext(Name name) throws NamingException
   {
      return createSubcontext(name.toString());
   }

   public NameParser getNameParser(String name)
   {
      // Every name is parsed as a CompositeName.
      return PARSER;
   }

   public NameParser getNameParser(Name name)
   {
      return PARSER;
   }

   public String composeName(String name, String prefix)
   {
      return prefix.length() == 0 ? name : prefix + "/" + name;
   }

   public Name composeName(Name name, Name prefix) throws NamingException
   {
      // The prefix is cloned so the caller's Name is not changed.
      return ((Name)prefix.clone()).addAll(name);
   }

   public Object addToEnvironment(String propName, Object propVal)
   {
      // The table is shared with every view made from the same root, so a change is seen in all
      // subcontexts.
      return m_environment.put(propName, propVal);
   }

   public Object removeFromEnvironment(String propName)
   {
      return m_environment.remove(propName);
   }

   public Hashtable getEnvironment()
   {
      // A copy is returned, so callers cannot change the shared table.
      return (Hashtable)m_environment.clone();
   }

   public void close()
   {
   }

   public String getNameInNamespace()
   {
      // Drops the prefix's trailing slash. For example, "comp/env/" gives "java:comp/env", and the
      // root gives "java:".
      return SCHEME + (m_prefix.length() == 0 ? "" : m_prefix.substring(0, m_prefix.length() - 1));
   }

   /**
    * Turns a name into the key of the bindings: absolute if it starts with <code>java:</code>,
    * else relative to this context; without empty path elements.
    */
   private String key(String name) throws NamingException
   {
      if (name == null)
         throw new NameNotFoundException();
      // For example, "env/x" in the context with prefix "comp/" becomes "comp/env/x".
      String path = name.startsWith(SCHEME) ? name.substring(SCHEME.length()) : m_prefix + name;
      StringBuffer key = new StringBuffer();
      // Empty elements from repeated, leading or trailing slashes are skipped. An empty name in a
      // subcontext therefore yields that subcontext's own path.
      String[] elements = path.split("/");
      for (int i = 0; i < elements.length; i++)
      {
         if (elements[i].length() > 0)
            key.append(key.length() == 0 ? "" : "/").append(elements[i]);
      }
      return key.toString();
   }

   private boolean isContext(String key)
   {
      // '0' is the character after '/', so the range holds exactly the keys that start with key
      // plus a slash. For key "a" it holds "a/b" but not "ab" or "a.b".
      return !((TreeMap)m_bindings).subMap(key + "/", key + "0").isEmpty();
   }

   private JavaContext subcontext(String key)
   {
      // The view shares every piece of state, so a binding made through it is visible from the
      // root and from other views.
      return new JavaContext(m_bindings, key.length() == 0 ? "" : key + "/", m_links, m_resolver,
         m_environment);
   }

   private Object resolve(String name, Object value) throws NamingException
   {
      if (value instanceof LinkRef)
      {
         String link = ((LinkRef)value).getLinkName();
         if (m_links == null)
            throw new NameNotFoundException(link);
         // The link name is looked up in the links context, not in this tree.
         return m_links.lookup(link);
      }
      if (value instanceof Reference)
      {
         // With no resolver given, the server's current one is fetched on each lookup.
         ReferenceResolver resolver = m_resolver != null ? m_resolver
            : ServiceRepository.getReferenceResolver();
         // A missing resolver and a null result both end in NameNotFoundException, naming the name
         // that was asked for.
         Object resource = resolver == null ? null : resolver.resolve((Reference)value, this);
         if (resource == null)
            throw new NameNotFoundException(ResourceManager.formatString(CLASS, "unresolved",
               "No resource provider gives {0}", name));
         return resource;
      }
      return value;
   }

   /**
    * @return the NameClassPairs or Bindings of the direct children of a context
    */
   private List children(String name, boolean bindings) throws NamingException
   {
      String key = key(name);
      String prefix = key.length() == 0 ? "" : key + "/";
      Set names = new LinkedHashSet();
      synchronized (m_bindings)
      {
         Iterator it = key.length() == 0 ? m_bindings.keySet().iterator()
            : ((TreeMap)m_bindings).subMap(prefix, key + "0").keySet().iterator();
         while (it.hasNext())
         {
            String child = ((String)it.next()).substring(prefix.length());
            // Only the first path element below the prefix counts, and the set drops duplicates
            // while keeping the map's sorted order. Under "env", the keys "env/a", "env/b/c" and
            // "env/b/d" give "a" and "b".
            names.add(child.indexOf('/') < 0 ? child : child.substring(0, child.indexOf('/')));
         }
      }
      if (names.isEmpty() && key.length() > 0)
         lookup(name);
      List result = new ArrayList();
      for (Iterator it = names.iterator(); it.hasNext();)
      {
         String child = (String)it.next();
         // Each child is looked up by its absolute name, so directories come back as views and
         // links and references are resolved. A child removed since the scan, or one that fails to
         // resolve, makes the whole listing throw.
         Object value = lookup(SCHEME + prefix + child);
         result.add(bindings ? new Binding(child, value)
            : new NameClassPair(child, value.getClass().getName()));
      }
      return result;
   }

   /**
    * A NamingEnumeration over a list.
    */
   private static class Enumeration implements NamingEnumeration
   {
      Enumeration(List items)
      {
         // The list is complete before iteration starts, so later binding changes do not affect
         // it.
         m_items = items.iterator();
      }

      public boolean hasMore()
      {
         return m_items.hasNext();
      }

      public Object next()
      {
         return m_items.next();
      }

      public boolean hasMoreElements()
      {
         return m_items.hasNext();
      }

      public Object nextElement()
      {
         return m_items.next();
      }

      public void close()
      {
      }

      private Iterator m_items;
   }

   private static final String SCHEME = "java:";
   private static final NameParser PARSER = new NameParser()
   {
      public Name parse(String name) throws NamingException
      {
         return new CompositeName(name);
      }
   };

   /**
    * The bindings of the whole tree, by path; shared by the views of the subcontexts.
    */
   private Map m_bindings;
   /**
    * The path of this context followed by a slash, or empty for the root.
    */
   private String m_prefix;
   /**
    * Where LinkRefs are followed, shared by all views. When it is null, every link lookup fails.
    */
   private Context m_links;
   private ReferenceResolver m_resolver;
   /**
    * The JNDI environment, one table shared by the root and all its views.
    */
   private Hashtable m_environment;
}
