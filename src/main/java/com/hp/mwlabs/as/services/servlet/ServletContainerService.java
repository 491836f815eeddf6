package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.as.session.BasicSessionParent;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.io.http.ConnectionListener;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.as.services.classloader.ClassLoaderService;
import com.hp.mwlabs.as.services.servlet.descriptors.AccessProviderDescriptor;
import com.hp.mwlabs.as.services.servlet.descriptors.Descriptors;
import com.hp.mwlabs.as.session.MemorySessionManager;
import com.hp.mwlabs.as.session.StoreSessionManager;
import com.hp.mwlabs.common.util.SchemaTypeUtil;
import com.hp.mwlabs.j2ee.containers.servlet.AccessProvider;
import com.hp.mwlabs.j2ee.containers.servlet.LocaleEncodingMapping;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainerConfiguration;
import com.hp.mwlabs.j2ee.containers.servlet.ServletHolder;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;
import com.hp.mwlabs.j2ee.containers.servlet.http.HttpServletRequestImpl;
import com.hp.mwlabs.j2ee.containers.servlet.http.HttpServletResponseImpl;
import com.hp.mwlabs.j2ee.containers.servlet.http.HttpSessionImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * The servlet container service. Its configuration element is <code>servlet-service</code>
 * (read by {@link ServletContainerConfigurationImpl}); besides the container settings it names
 * the HTTP listener and the web applications:
 *
 * <pre>
 * &lt;http-listener host="127.0.0.1" port="18080"/&gt;
 * &lt;web-application context-path="/sample" location="samples/webapp"/&gt;
 * &lt;session-manager max-idle="PT30M"/&gt;
 * </pre>
 *
 * A <code>session-store</code> child of <code>session-manager</code> (a class and its bean
 * properties, see {@link StoreSessionManager#createStore(Element)}) keeps the sessions in that
 * store; without one they are kept in memory.
 *
 * A relative location is taken from the folder the server runs in. The listener accepts HTTP
 * requests, one a connection, and runs each with the kernel's executor: it maps the request to
 * a web application by context path and to a servlet by the application's servlet mappings, and
 * runs the servlet.
 */
public class ServletContainerService implements Service, Animatable
{
   public static final String CLASS = ServletContainerService.class.getName();

   public void setServiceContext(ServiceContext context)
   {
      m_serviceContext = context;
   }

   public void initializeService() throws ServiceException
   {
      Configuration configuration = m_serviceContext.cloneConfiguration();
      Element root;
      try
      {
         m_configuration = new ServletContainerConfigurationImpl(configuration, m_channel);
         root = configuration.getDocument().getDocumentElement();
         AccessProviderDescriptor provider = new Descriptors(configuration.getDocument()).getAccessProviderDescriptor();
         if (provider != null && provider.getClassName() != null)
            m_accessProvider = (AccessProvider)Class.forName(provider.getClassName())
               .getConstructor(new Class[] { Element.class }).newInstance(new Object[] { provider.getElement() });
      }
      catch (Exception e)
      {
         throw new ServiceException(CLASS, "badConfiguration", e);
      }
      Element listener = DomUtils.getFirstChildElementByTagName(root, "http-listener");
      if (listener != null)
      {
         m_host = DomUtils.getAttributeValue(listener, "host", m_host);
         m_port = SchemaTypeUtil.intValue(DomUtils.getAttributeValue(listener, "port"), m_port, m_logger, CLASS, "badPort");
      }
      Element sessions = DomUtils.getFirstChildElementByTagName(root, "session-manager");
      long maxIdle = 30 * 60 * 1000L;
      if (sessions != null)
         maxIdle = SchemaTypeUtil.durationToMillis(DomUtils.getAttributeValue(sessions, "max-idle"),
            maxIdle, m_logger, CLASS, "badMaxIdle");
      m_instanceId = m_serviceContext.getKernel() != null ? m_serviceContext.getKernel().getEmbeddorName() : "server";
      Element store = sessions != null ? DomUtils.getFirstChildElementByTagName(sessions, "session-store") : null;
      try
      {
         m_sessionManager = store == null ? new MemorySessionManager(m_instanceId, maxIdle)
            : new StoreSessionManager(StoreSessionManager.createStore(store), m_instanceId, maxIdle);
      }
      catch (Exception e)
      {
         throw new ServiceException(CLASS, "badSessionStore", e);
      }
      for (Enumeration mappings = m_configuration.getLocaleEncodingMappings(); mappings.hasMoreElements();)
      {
         LocaleEncodingMapping mapping = (LocaleEncodingMapping)mappings.nextElement();
         if (!m_localeEncodingMappings.containsKey(mapping.getKey()))
            m_localeEncodingMappings.put(mapping.getKey(), mapping);
      }
      Vector children = DomUtils.getChildElements(root);
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         if ("web-application".equals(child.getTagName()))
         {
            String path = DomUtils.getAttributeValue(child, "context-path", "/");
            if (!path.startsWith("/"))
               path = "/" + path;
            if (path.length() > 1 && path.endsWith("/"))
               path = path.substring(0, path.length() - 1);
            m_applications.add(new WebApplicationBean(this, path,
               new File(DomUtils.getAttributeValue(child, "location")).getAbsoluteFile()));
         }
      }
   }

   public void startService() throws ServiceException
   {
      m_executor = (Executor)m_serviceContext.acquireService(Executor.class, -1, null);
      try
      {
         m_libraries = (ClassLoaderService)m_serviceContext.acquireService(
            ClassLoaderService.class, -1, null);
         setWebApplicationParentClassLoader(m_libraries.getClassLoader());
      }
      catch (ServiceException e)
      {
         m_logger.info("noLibraries");
      }
      try
      {
         m_sessionManager.startup();
      }
      catch (SessionManagerException e)
      {
         throw new ServiceException(CLASS, "cannotStartSessions", e);
      }
      for (int i = 0; i < m_applications.size(); i++)
      {
         WebApplicationBean application = (WebApplicationBean)m_applications.get(i);
         try
         {
            application.start();
         }
         catch (Exception e)
         {
            throw new ServiceException(CLASS, "cannotStartApplication", e);
         }
      }
      try
      {
         m_listener = new ConnectionListener("servlet-listener", m_host, m_port, m_executor,
            new ConnectionListener.Handler()
            {
               public void handle(BasicContext request, BasicContext response)
                  throws IOException
               {
                  service(request, response);
               }
            }, m_logger);
      }
      catch (IOException e)
      {
         throw new ServiceException(CLASS, "cannotListen", e);
      }
      m_reaper = new Timer("session-reaper", true);
      m_reaper.schedule(new TimerTask()
      {
         public void run()
         {
            m_sessionManager.removeExpiredSessions();
         }
      }, REAPER_PERIOD, REAPER_PERIOD);
      m_logger.info("listening", m_host, String.valueOf(m_listener.getPort()));
   }

   public void stopService() throws ServiceException
   {
      if (m_reaper != null)
         m_reaper.cancel();
      if (m_listener != null)
         m_listener.close();
      for (int i = m_applications.size() - 1; i >= 0; i--)
         ((WebApplicationBean)m_applications.get(i)).stop();
      m_sessionManager.shutdown();
      if (m_executor != null)
         m_serviceContext.releaseService(m_executor);
      if (m_libraries != null)
         m_serviceContext.releaseService(m_libraries);
      m_executor = null;
      m_libraries = null;
   }

   public void destroyService() throws ServiceException
   {
      m_applications.clear();
   }

   /**
    * Fills the request context from the request line, finds the web application and the
    * servlet, and runs it.
    *
    * @param request the request's properties, holding <code>$REQUEST_INPUT_STREAM$</code> and
    *        <code>$SOCKET$</code>
    * @param response the response's properties, holding <code>$RESPONSE_OUTPUT_STREAM$</code>
    * @throws IOException if the response cannot be written
    */
   protected void service(BasicContext request, BasicContext response) throws IOException
   {
      HttpRequestInputStream in = (HttpRequestInputStream)request.getProperty("$REQUEST_INPUT_STREAM$");
      HttpResponseOutputStream out = (HttpResponseOutputStream)response.getProperty("$RESPONSE_OUTPUT_STREAM$");
      if (in == null)
      {
         out.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }
      String target = in.getRequestTarget();
      // the session state a load-balancing front sends goes back to the client as its cookie
      if (in.getHeader("HPLBB") != null)
         out.addHeader("Set-Cookie", "HPLBB=" + BASE64.encode(in.getHeader("HPLBB").getBytes("ISO-8859-1")) + "; Path=/");
      int query = target.indexOf('?');
      String path = query < 0 ? target : target.substring(0, query);
      if (path.indexOf("://") >= 0)
         path = path.indexOf('/', path.indexOf("://") + 3) < 0 ? "/" : path.substring(path.indexOf('/', path.indexOf("://") + 3));
      int id = path.toLowerCase().indexOf(";jsessionid=");
      if (id >= 0)
      {
         int end = path.indexOf(';', id + 1);
         request.setProperty("$JSESSIONID$", path.substring(id + 12, end < 0 ? path.length() : end));
         request.setProperty("$JSESSIONID_SOURCE$", "URL");
         path = path.substring(0, id) + (end < 0 ? "" : path.substring(end));
      }
      Stack queries = new Stack();
      queries.push(query < 0 ? null : target.substring(query + 1));
      request.setProperty("$URI$", target);
      request.setProperty("$METHOD$", in.getMethod());
      request.setProperty("$PATH$", path);
      request.setProperty("$QUERY_STRING$", queries.peek());
      request.setProperty("$QUERY_STRINGS$", queries);
      request.setProperty("$FORWARD$", Boolean.TRUE);

      WebApplicationBean application = getWebApplication(path);
      String[] match = null;
      if (application != null)
      {
         String inner = decodePath(path.substring(application.getContextPath().length() > 1 ? application.getContextPath().length() : 0));
         match = application.map(inner.length() == 0 ? "/" : inner);
      }
      ServletHolder holder = match != null ? application.getServletHolder(match[0]) : null;
      if (holder == null)
      {
         out.setStatusCode(HttpServletResponse.SC_NOT_FOUND);
         out.setHeader("Content-Type", "text/plain");
         out.write("Not found: " + path + "\n");
         return;
      }
      request.setProperty("$APPLICATION$", application);
      request.setProperty("$SERVLET_PATH$", match[1]);
      request.setProperty("$PATH_INFO$", match[2]);
      request.setProperty("$SECURITY_ROLE_REFS$", holder.getDescriptor().getSecurityRoleReferences());
      HttpServletRequestImpl servletRequest = new HttpServletRequestImpl(request, response);
      HttpServletResponseImpl servletResponse = new HttpServletResponseImpl(request, response);
      servletResponse.setLocaleEncodingMappings(m_localeEncodingMappings);
      try
      {
         if (signIn(application, servletRequest, servletResponse))
         {
            Servlet servlet = holder.getServlet();
            application.invokeServlet(servlet, servletRequest, servletResponse);
         }
      }
      catch (Throwable t)
      {
         m_logger.error("servletFailed", holder.getDescriptor().getName(), t);
         if (!servletResponse.isCommitted())
         {
            servletResponse.reset();
            // A ServletException's message (a page's translation error, say) is shown.
            servletResponse.sendError(t instanceof UnavailableException
               ? HttpServletResponse.SC_SERVICE_UNAVAILABLE : HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               t instanceof ServletException ? t.getMessage() : null);
         }
      }
      // The request's session is written back, with its changed attributes and access time.
      HttpSessionImpl session = (HttpSessionImpl)request.getProperty("$SESSION$");
      try
      {
         if (session != null && session.getSessionInfo() != null)
            m_sessionManager.updateSession(session.getSessionInfo(), session);
      }
      catch (SessionManagerException e)
      {
         m_logger.error("cannotSaveSession", session.getId(), e);
      }
   }

   /**
    * Signs in the user of a request with credentials (<code>Authorization</code> header), by the
    * access provider: the subject goes into the request's session (for single sign-on, into the
    * parent session, as <code>"SUBJECT"</code>) and the scheme into <code>$AUTH_TYPE$</code>.
    * Credentials the provider refuses are answered with 401. With single sign-on, a request
    * without credentials whose group has a signed-in user joins this application to the group.
    *
    * @return false if the request was answered here
    */
   protected boolean signIn(WebApplicationBean application, HttpServletRequestImpl request,
      HttpServletResponse response) throws IOException, SessionManagerException
   {
      String authorization = request.getHeader("Authorization");
      if (authorization == null && application.isSingleSignon() && request.getRequestedSessionId() != null)
      {
         // A group whose user has signed in elsewhere gets this application's child session, so
         // that the application knows the user too.
         SessionInfo parent = m_sessionManager.getSession(request.getRequestedSessionId());
         if (parent != null && parent.getSessionObject() instanceof BasicSessionParent
            && ((BasicSessionParent)parent.getSessionObject()).get("SUBJECT") != null)
            request.getSession(true);
      }
      if (authorization == null || m_accessProvider == null)
         return true;
      authorization = authorization.trim();
      int space = authorization.indexOf(' ');
      String scheme = (space < 0 ? authorization : authorization.substring(0, space)).toUpperCase();
      Subject subject = m_accessProvider.authenticate(scheme, space < 0 ? "" : authorization.substring(space + 1).trim());
      if (subject == null)
      {
         response.setHeader("WWW-Authenticate", "Basic realm=\"" + m_configuration.getAccessProviderName() + "\"");
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return false;
      }
      request.getRequestContext().setProperty("$AUTH_TYPE$",
         HttpServletRequest.BASIC_AUTH.equals(scheme) ? HttpServletRequest.BASIC_AUTH : scheme);
      HttpSessionImpl session = (HttpSessionImpl)request.getSession(true);
      if (application.isSingleSignon())
      {
         SessionInfo parent = m_sessionManager.getSession(session.getId());
         ((BasicSessionParent)parent.getSessionObject()).put("SUBJECT", subject);
         m_sessionManager.updateSession(parent, parent.getSessionObject());
      }
      else
         session.setSubject(subject);
      return true;
   }

   /**
    * Decodes the <code>%xx</code> escapes of a path as UTF-8.
    */
   private static String decodePath(String path) throws UnsupportedEncodingException
   {
      if (path.indexOf('%') < 0)
         return path;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int i = 0; i < path.length(); i++)
      {
         char c = path.charAt(i);
         if (c == '%' && i + 2 < path.length() && Character.digit(path.charAt(i + 1), 16) >= 0
            && Character.digit(path.charAt(i + 2), 16) >= 0)
         {
            bytes.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
            i += 2;
         }
         else
            bytes.write(String.valueOf(c).getBytes("UTF-8"), 0, String.valueOf(c).getBytes("UTF-8").length);
      }
      return bytes.toString("UTF-8");
   }

   /**
    * @param path a request path
    * @return the web application with the longest context path that the path starts with, or
    *         null
    */
   public WebApplicationBean getWebApplication(String path)
   {
      WebApplicationBean found = null;
      for (int i = 0; i < m_applications.size(); i++)
      {
         WebApplicationBean application = (WebApplicationBean)m_applications.get(i);
         String context = application.getContextPath();
         boolean matches = context.equals("/") || path.equals(context) || path.startsWith(context + "/");
         if (matches && (found == null || context.length() > found.getContextPath().length()))
            found = application;
      }
      return found;
   }

   /**
    * The parent of every web application's class loader: the class loader of the server-wide
    * libraries when that service runs, else the class loader of this service.
    *
    * @return the parent class loader of the web applications' class loaders
    */
   public ClassLoader getWebApplicationParentClassLoader()
   {
      return m_parentClassLoader;
   }

   /**
    * @param loader the parent of the class loaders of web applications started from now on
    */
   public void setWebApplicationParentClassLoader(ClassLoader loader)
   {
      m_parentClassLoader = loader;
   }

   /**
    * @return the container's configuration
    */
   public ServletContainerConfiguration getConfiguration()
   {
      return m_configuration;
   }

   /**
    * @return the access provider, or null if none is configured
    */
   public AccessProvider getAccessProvider()
   {
      return m_accessProvider;
   }

   /**
    * @return the session manager shared by the web applications
    */
   public SessionManagerConnection getSessionManagerConnection()
   {
      return m_sessionManager;
   }

   /**
    * @return the name of the server, the owner instance of the sessions
    */
   public String getInstanceId()
   {
      return m_instanceId;
   }

   /**
    * @return the port the listener accepts on
    */
   public int getPort()
   {
      return m_listener != null ? m_listener.getPort() : m_port;
   }

   private LogChannel m_channel = LogChannelFactory.getChannel("servlet");
   private Logger m_logger = m_channel.getLogger();
   private ServiceContext m_serviceContext;
   private ServletContainerConfigurationImpl m_configuration;
   private AccessProvider m_accessProvider;
   private SessionManager m_sessionManager;
   private HashMap m_localeEncodingMappings = new HashMap();
   private List m_applications = new ArrayList();
   private ClassLoader m_parentClassLoader = ServletContainerService.class.getClassLoader();
   private String m_instanceId;
   private String m_host = "127.0.0.1";
   private int m_port = 18080;
   private Executor m_executor;
   private ClassLoaderService m_libraries;
   private ConnectionListener m_listener;
   private Timer m_reaper;

   /**
    * How often ended sessions are dropped, in milliseconds.
    */
   private static final long REAPER_PERIOD = 60000L;
}
