package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * The servlet API's request: what every protocol's request offers, read from the request
 * context that the listener and the dispatcher fill. Attributes are kept in the request context
 * under <code>$ATTRIBUTES$</code>.
 */
public abstract class ServletRequestImpl implements ServletRequest
{
   public static final String CLASS = ServletRequestImpl.class.getName();

   /**
    * @param requestContext the request's properties
    * @param responseContext the response's properties
    */
   public ServletRequestImpl(RequestContext requestContext, ResponseContext responseContext)
   {
      m_requestContext = requestContext;
      m_responseContext = responseContext;
   }

   /**
    * @return the request's properties
    */
   public RequestContext getRequestContext()
   {
      return m_requestContext;
   }

   /**
    * @return the response's properties
    */
   protected ResponseContext getResponseContext()
   {
      return m_responseContext;
   }

   /**
    * @return the web application the request is for
    */
   public WebApplicationBean getSessionOwner()
   {
      return (WebApplicationBean)m_requestContext.getProperty("$APPLICATION$");
   }

   /**
    * @return the session manager of the web application the request is for
    */
   public SessionManagerConnection getSessionManagerConnection()
   {
      return getSessionOwner().getSessionManagerConnection();
   }

   /**
    * @return the web application's input character encoding, or null
    */
   protected String getInpCharEncoding()
   {
      return getSessionOwner().getConfiguration().getInputCharacterEncoding();
   }

   /**
    * Builds the parameters, if they are not built yet.
    *
    * @return the parameters of the request
    */
   protected abstract BasicParameters readParametersIfNeeded();

   /**
    * @param read whether the parameters have been read
    */
   protected void setParametersRead(boolean read)
   {
      m_parametersRead = read;
   }

   /**
    * @return true if the servlet took the body as a stream
    */
   protected boolean hasInputStream()
   {
      return m_requestContext.hasProperty("$SERVLET_INPUT_STREAM$");
   }

   /**
    * @return true if the servlet took the body as a reader
    */
   protected boolean hasReader()
   {
      return m_requestContext.hasProperty("$READER$");
   }

   /**
    * @return the body of the request; closing it leaves the connection open
    * @throws IOException if the body cannot be read
    */
   protected InputStream createInputStream() throws IOException
   {
      return new FilterInputStream(getRawInputStream())
      {
         public void close()
         {
         }
      };
   }

   private RequestInputStream getRawInputStream()
   {
      return (RequestInputStream)m_requestContext.getProperty("$REQUEST_INPUT_STREAM$");
   }

   private Map getAttributes()
   {
      Map attributes = (Map)m_requestContext.getProperty("$ATTRIBUTES$");
      if (attributes == null)
      {
         attributes = new HashMap();
         m_requestContext.setProperty("$ATTRIBUTES$", attributes);
      }
      return attributes;
   }

   public Object getAttribute(String name)
   {
      return getAttributes().get(name);
   }

   public Enumeration getAttributeNames()
   {
      return new Vector(getAttributes().keySet()).elements();
   }

   public void setAttribute(String name, Object value)
   {
      if (value == null)
         removeAttribute(name);
      else
         getAttributes().put(name, value);
   }

   public void removeAttribute(String name)
   {
      getAttributes().remove(name);
   }

   public String getCharacterEncoding()
   {
      String encoding = (String)m_requestContext.getProperty("$REQUEST_ENCODING$");
      if (encoding == null)
      {
         String type = getContentType();
         if (type != null)
            encoding = new BasicHeader(type).getParameter("charset");
      }
      return encoding;
   }

   public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
   {
      "".getBytes(encoding);
      m_requestContext.setProperty("$REQUEST_ENCODING$", encoding);
   }

   public int getContentLength()
   {
      String length = getRawInputStream().getHeader("Content-Length");
      try
      {
         return length != null ? Integer.parseInt(length.trim()) : -1;
      }
      catch (NumberFormatException e)
      {
         return -1;
      }
   }

   public String getContentType()
   {
      return getRawInputStream().getHeader("Content-Type");
   }

   public ServletInputStream getInputStream() throws IOException
   {
      if (hasReader())
         throw new LocalizedIllegalStateException(CLASS, "alreadyReader");
      ServletInputStream stream = (ServletInputStream)m_requestContext.getProperty("$SERVLET_INPUT_STREAM$");
      if (stream == null)
      {
         final InputStream body = createInputStream();
         stream = new ServletInputStream()
         {
            public int read() throws IOException
            {
               return body.read();
            }

            public int read(byte[] bytes, int offset, int length) throws IOException
            {
               return body.read(bytes, offset, length);
            }
         };
         m_requestContext.setProperty("$SERVLET_INPUT_STREAM$", stream);
      }
      return stream;
   }

   public BufferedReader getReader() throws IOException
   {
      if (hasInputStream())
         throw new LocalizedIllegalStateException(CLASS, "alreadyStream");
      BufferedReader reader = (BufferedReader)m_requestContext.getProperty("$READER$");
      if (reader == null)
      {
         String encoding = getCharacterEncoding();
         if (encoding == null)
            encoding = getInpCharEncoding();
         reader = new BufferedReader(new InputStreamReader(createInputStream(),
            encoding != null ? encoding : "ISO-8859-1"));
         m_requestContext.setProperty("$READER$", reader);
      }
      return reader;
   }

   public String getParameter(String name)
   {
      return readParametersIfNeeded().getParameter(name);
   }

   public Enumeration getParameterNames()
   {
      return readParametersIfNeeded().getParameterNames();
   }

   public String[] getParameterValues(String name)
   {
      return readParametersIfNeeded().getParameterValues(name);
   }

   /**
    * @return the parameters, each name to the array of its values
    */
   public Map getParameterMap()
   {
      BasicParameters parameters = readParametersIfNeeded();
      Map map = new TreeMap();
      for (Enumeration names = parameters.getParameterNames(); names.hasMoreElements();)
      {
         String name = (String)names.nextElement();
         map.put(name, parameters.getParameterValues(name));
      }
      return Collections.unmodifiableMap(map);
   }

   public String getProtocol()
   {
      return ((HttpRequestInputStream)getRawInputStream()).getProtocol();
   }

   public String getScheme()
   {
      return "http";
   }

   /**
    * @return the host of the <code>Host</code> header, else the address the request came in on
    */
   public String getServerName()
   {
      String host = getRawInputStream().getHeader("Host");
      if (host != null && host.length() > 0)
      {
         int colon = host.startsWith("[") ? host.indexOf(':', host.indexOf(']')) : host.indexOf(':');
         return colon >= 0 ? host.substring(0, colon) : host;
      }
      return getSocket().getLocalAddress().getHostAddress();
   }

   /**
    * @return the port of the <code>Host</code> header, else the port the request came in on
    */
   public int getServerPort()
   {
      String host = getRawInputStream().getHeader("Host");
      if (host != null)
      {
         int colon = host.startsWith("[") ? host.indexOf(':', host.indexOf(']')) : host.indexOf(':');
         if (colon >= 0)
         {
            try
            {
               return Integer.parseInt(host.substring(colon + 1).trim());
            }
            catch (NumberFormatException e)
            {
            }
         }
         else
            return 80;
      }
      return getSocket().getLocalPort();
   }

   public String getRemoteAddr()
   {
      return getSocket().getInetAddress().getHostAddress();
   }

   public String getRemoteHost()
   {
      return getSocket().getInetAddress().getHostName();
   }

   private Socket getSocket()
   {
      return (Socket)m_requestContext.getProperty("$SOCKET$");
   }

   public Locale getLocale()
   {
      return (Locale)getLocales().nextElement();
   }

   /**
    * @return the locales of the <code>Accept-Language</code> header, by falling quality; the
    *         server's default locale if there is none
    */
   public Enumeration getLocales()
   {
      Vector locales = new Vector();
      Vector qualities = new Vector();
      for (Enumeration headers = getRawInputStream().getHeaders("Accept-Language"); headers.hasMoreElements();)
      {
         StringTokenizer tokens = new StringTokenizer((String)headers.nextElement(), ",");
         while (tokens.hasMoreTokens())
         {
            BasicHeader range = new BasicHeader(tokens.nextToken());
            String tag = range.getValue();
            if (tag.length() == 0 || tag.equals("*"))
               continue;
            double quality = 1.0;
            try
            {
               if (range.hasParameter("q"))
                  quality = Double.parseDouble(range.getParameter("q"));
            }
            catch (NumberFormatException e)
            {
               quality = 0.0;
            }
            int dash = tag.indexOf('-');
            Locale locale = dash < 0 ? new Locale(tag) : new Locale(tag.substring(0, dash), tag.substring(dash + 1));
            int i = 0;
            while (i < qualities.size() && ((Double)qualities.get(i)).doubleValue() >= quality)
               i++;
            locales.insertElementAt(locale, i);
            qualities.insertElementAt(new Double(quality), i);
         }
      }
      if (locales.isEmpty())
         locales.add(Locale.getDefault());
      return locales.elements();
   }

   public boolean isSecure()
   {
      return false;
   }

   /**
    * @param path a path, relative to the request's servlet path or absolute in the web
    *        application
    * @return a dispatcher for it, or null
    */
   public RequestDispatcher getRequestDispatcher(String path)
   {
      if (path != null && !path.startsWith("/"))
      {
         String current = (String)m_requestContext.getProperty("$SERVLET_PATH$");
         String info = (String)m_requestContext.getProperty("$PATH_INFO$");
         current = (current != null ? current : "") + (info != null ? info : "");
         path = current.substring(0, current.lastIndexOf('/') + 1) + path;
      }
      return getSessionOwner().getServletContext().getRequestDispatcher(path);
   }

   /**
    * @param path a path in the web application
    * @return the file it names, or null for a web application in an archive
    * @deprecated use ServletContext.getRealPath
    */
   public String getRealPath(String path)
   {
      return getSessionOwner().getServletContext().getRealPath(path);
   }

   /**
    * The channel to which requests log.
    */
   protected LogChannel m_channel = LogChannelFactory.getChannel();

   private RequestContext m_requestContext;
   private ResponseContext m_responseContext;
   private boolean m_parametersRead;
}
