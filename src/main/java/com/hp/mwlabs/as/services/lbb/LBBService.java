/*
 * Runs the load-balancing front through the service lifecycle. initializeService reads the
 * configuration into fields and an ordered list of applications with their targets. startService
 * acquires an executor, initializes the adapter and opens a listener whose handler calls forward
 * for each request. forward checks the request, reduces its target to a path, picks the
 * application with getApplication and a target with the application's chooseTarget, then opens a
 * new connection to that target and lets the adapter relay the exchange. stopService releases what
 * startService made, and destroyService empties the list.
 */
package com.hp.mwlabs.as.services.lbb;

import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.common.util.Executor;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.io.http.ConnectionListener;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.as.lbb.ApplicationImpl;
import com.hp.mwlabs.as.lbb.HTTPAdapter;
import com.hp.mwlabs.as.lbb.HTTPConnection;
import com.hp.mwlabs.as.services.servlet.BasicContext;
import com.hp.mwlabs.common.util.SchemaTypeUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The load-balancing front: it accepts HTTP requests, one a connection, finds the application by
 * the longest context path the request's path starts with, and forwards the request with the
 * {@link HTTPAdapter} to one of the application's targets: the one the request's session is
 * bound to (<code>HPLBB</code> cookie or <code>hplbb=</code> URI token), else the next in turn.
 * Its configuration element:
 *
 * <pre>
 * &lt;lbb-service name="lbb" timeout="PT30S"&gt;
 *   &lt;http-listener host="127.0.0.1" port="18120"/&gt;
 *   &lt;adapter read-buffer-size="4096"&gt;
 *     &lt;property name="failureCannotContactText" value="..."/&gt;
 *   &lt;/adapter&gt;
 *   &lt;application context-path="/sample" require-host-resolution="false" session-state="true"&gt;
 *     &lt;target url="http://127.0.0.1:18080"/&gt;
 *   &lt;/application&gt;
 * &lt;/lbb-service&gt;
 * </pre>
 *
 * Failures are answered by the adapter with their code: 502 no URI, 404 no application for the
 * path, 504 no valid target configured, 503 the target cannot be contacted, 500 anything else.
 */
public class LBBService implements Service, Animatable
{
   public static final String CLASS = LBBService.class.getName();

   public void setServiceContext(ServiceContext context)
   {
      m_serviceContext = context;
   }

   public void initializeService() throws ServiceException
   {
      Element root;
      try
      {
         root = m_serviceContext.cloneConfiguration().getDocument().getDocumentElement();
      }
      catch (Exception e)
      {
         // Any failure to get the configuration document becomes this one service exception, so
         // the service never starts with half-read settings.
         throw new ServiceException(CLASS, "badConfiguration", e);
      }
      m_name = DomUtils.getAttributeValue(root, "name", "lbb");
      // The current field value is passed as the fallback for a bad duration. The millisecond
      // count is then cast to int.
      m_timeout = (int)SchemaTypeUtil.durationToMillis(DomUtils.getAttributeValue(root, "timeout", "PT30S"),
         m_timeout, m_logger, CLASS, "badTimeout");
      Element listener = DomUtils.getFirstChildElementByTagName(root, "http-listener");
      if (listener != null)
      {
         m_host = DomUtils.getAttributeValue(listener, "host", m_host);
         m_port = SchemaTypeUtil.intValue(DomUtils.getAttributeValue(listener, "port", "18120"), m_port, m_logger, CLASS, "badPort");
      }
      Element adapter = DomUtils.getFirstChildElementByTagName(root, "adapter");
      if (adapter != null)
      {
         m_readBufferSize = SchemaTypeUtil.intValue(DomUtils.getAttributeValue(adapter, "read-buffer-size", "4096"),
            m_readBufferSize, m_logger, CLASS, "badReadBufferSize");
         Vector properties = DomUtils.getChildElements(adapter);
         // Only children named property are read. Because the map's put replaces the old value, a
         // repeated name keeps its last value.
         for (int i = 0; i < properties.size(); i++)
         {
            Element property = (Element)properties.get(i);
            if ("property".equals(property.getTagName()))
               m_properties.put(DomUtils.getAttributeValue(property, "name"), DomUtils.getAttributeValue(property, "value"));
         }
      }
      Vector children = DomUtils.getChildElements(root);
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         // Children other than application elements, such as http-listener and adapter, are
         // skipped here.
         if (!"application".equals(child.getTagName()))
            continue;
         // The path is normalized to a leading slash and no trailing one, so that the context+"/"
         // test in getApplication works. For example, "sample/" becomes "/sample/" and then
         // "/sample", while "/" is kept because its length is 1.
         String path = DomUtils.getAttributeValue(child, "context-path", "/");
         if (!path.startsWith("/"))
            path = "/" + path;
         if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
         ApplicationImpl application = new ApplicationImpl(path,
            SchemaTypeUtil.booleanValue(DomUtils.getAttributeValue(child, "require-host-resolution", "false"), false, m_logger, CLASS, "badFlag"),
            SchemaTypeUtil.booleanValue(DomUtils.getAttributeValue(child, "session-state", "true"), true, m_logger, CLASS, "badFlag"));
         // Every child element is read as a target, whatever its tag. A missing url gives new
         // URL(null), which throws a MalformedURLException and is caught below as an IOException.
         Vector targets = DomUtils.getChildElements(child);
         for (int j = 0; j < targets.size(); j++)
         {
            String url = DomUtils.getAttributeValue((Element)targets.get(j), "url");
            try
            {
               URL target = new URL(url);
               // A scheme other than plain http, such as https, takes the same path as a malformed
               // URL: it is logged and left out.
               if (!"http".equals(target.getProtocol()))
                  throw new IOException(url);
               application.addTarget(target);
            }
            catch (IOException e)
            {
               // the application stays; without a valid target its requests get the invalid
               // configuration failure
               m_logger.warn("badTarget", path, url);
            }
         }
         m_applications.add(application);
      }
   }

   public void startService() throws ServiceException
   {
      m_executor = (Executor)m_serviceContext.acquireService(Executor.class, -1, null);
      m_adapter = new HTTPAdapter();
      try
      {
         m_adapter.initialize(m_properties, m_serviceContext.getAgent(), m_name,
            m_serviceContext.getKernel() != null ? m_serviceContext.getKernel().getEmbeddorName() : "server",
            m_readBufferSize);
         m_listener = new ConnectionListener("lbb-listener", m_host, m_port, m_executor,
            new ConnectionListener.Handler()
            {
               public void handle(BasicContext request, BasicContext response)
                  throws IOException
               {
                  // Each accepted request is handed to forward on the listener's side.
                  forward(request, response);
               }
            }, m_logger);
      }
      catch (LBBException e)
      {
         throw new ServiceException(CLASS, "cannotInitialize", e);
      }
      catch (IOException e)
      {
         // This IOException comes from opening the listener, after the adapter was initialized, so
         // the adapter is destroyed before the service exception is thrown.
         m_adapter.destroy();
         throw new ServiceException(CLASS, "cannotListen", e);
      }
      m_logger.info("listening", m_host, String.valueOf(m_listener.getPort()));
   }

   public void stopService() throws ServiceException
   {
      // The null checks let stop run after a start that failed partway. m_executor is cleared so
      // that a second stop does not release it again.
      if (m_listener != null)
         m_listener.close();
      if (m_adapter != null)
         m_adapter.destroy();
      if (m_executor != null)
         m_serviceContext.releaseService(m_executor);
      m_executor = null;
   }

   public void destroyService() throws ServiceException
   {
      // The applications built by initializeService are dropped; running initializeService again
      // builds the list anew.
      m_applications.clear();
   }

   /**
    * Finds the application and the target of a request and forwards it there, or answers the
    * failure.
    *
    * @param request the request, holding its socket and, if it could be read, its input stream
    * @param response the response, holding its output stream
    */
   protected void forward(BasicContext request, BasicContext response)
   {
      HttpRequestInputStream in = (HttpRequestInputStream)request.getProperty("$REQUEST_INPUT_STREAM$");
      if (in == null)
      {
         // A missing input stream means the request could not be read. No path exists yet, so the
         // failure gets null.
         m_adapter.processFailure(502, null, request, response);
         return;
      }
      // The URI and method are stored as request properties before the adapter is asked for the
      // path.
      request.setProperty("$URI$", in.getRequestTarget());
      request.setProperty("$METHOD$", in.getMethod());
      HttpResponseOutputStream out = (HttpResponseOutputStream)response.getProperty("$RESPONSE_OUTPUT_STREAM$");
      String path = m_adapter.getURIPath(request);
      if (path != null && path.indexOf("://") >= 0)
         path = path.indexOf('/', path.indexOf("://") + 3) < 0 ? "/" : path.substring(path.indexOf('/', path.indexOf("://") + 3));
      // The query is cut off before matching, so "/a/b?x" is matched as "/a/b".
      if (path != null && path.indexOf('?') >= 0)
         path = path.substring(0, path.indexOf('?'));
      // A null path, or one such as "*" that does not begin with a slash, is answered as having no
      // usable URI.
      if (path == null || !path.startsWith("/"))
      {
         m_adapter.processFailure(502, path, request, response);
         return;
      }
      ApplicationImpl application = getApplication(path);
      if (application == null)
      {
         m_adapter.processFailure(404, path, request, response);
         return;
      }
      // The adapter's session-affinity URL lets chooseTarget return the bound target. A null
      // result means the application has no valid target.
      URL target = application.chooseTarget(m_adapter.getSessionAffinityURL(request));
      if (target == null)
      {
         m_adapter.processFailure(504, application.getContextPath(), request, response);
         return;
      }
      // A new connection is made for each request with the configured timeout in milliseconds. The
      // finally block closes it on every path, including the early return after a failed open.
      HTTPConnection connection = new HTTPConnection(target, m_timeout);
      try
      {
         try
         {
            connection.open();
         }
         catch (IOException e)
         {
            m_logger.warn("cannotContact", target, e.toString());
            // A failed open is answered at once and ends the request; the connection is still
            // closed below.
            m_adapter.processFailure(503, e, request, response);
            return;
         }
         m_adapter.processRequest(connection, request, response, application.isSessionStateEnabled(),
            application, m_adapter.getQOS(request));
      }
      catch (Exception e)
      {
         m_logger.warn("forwardFailed", target, e);
         // Once headers have been sent, a failure status can no longer be written, so the response
         // is left as it stands.
         if (!out.areHeadersWritten())
            m_adapter.processFailure(500, e, request, response);
      }
      finally
      {
         connection.close();
      }
   }

   /**
    * @param path a request path
    * @return the application with the longest context path that the path starts with, or null
    */
   public ApplicationImpl getApplication(String path)
   {
      ApplicationImpl found = null;
      for (int i = 0; i < m_applications.size(); i++)
      {
         ApplicationImpl application = (ApplicationImpl)m_applications.get(i);
         String context = application.getContextPath();
         // "/sample" matches "/sample" and "/sample/x" but not "/samples", and "/" matches every
         // path. If "/a" and "/a/b" both match "/a/b/c", the longer "/a/b" wins. Because the test
         // is strictly greater, equal context paths keep the first one in configuration order.
         boolean matches = context.equals("/") || path.equals(context) || path.startsWith(context + "/");
         if (matches && (found == null || context.length() > found.getContextPath().length()))
            found = application;
      }
      return found;
   }

   /**
    * @return the port the front accepts on
    */
   public int getPort()
   {
      // Before startService, or if it failed before the listener was made, the configured port is
      // returned.
      return m_listener != null ? m_listener.getPort() : m_port;
   }

   private Logger m_logger = LogChannelFactory.getChannel("LBB").getLogger();
   private ServiceContext m_serviceContext;
   private String m_name;
   private String m_host = "127.0.0.1";
   private int m_port = 18120;
   private int m_timeout = 30000;
   private int m_readBufferSize = 4096;
   private Map m_properties = new HashMap();
   /**
    * Holds the applications in configuration order; after initializeService it is only read, by
    * forward on request threads.
    */
   private List m_applications = new ArrayList();
   private HTTPAdapter m_adapter;
   private Executor m_executor;
   private ConnectionListener m_listener;
}
