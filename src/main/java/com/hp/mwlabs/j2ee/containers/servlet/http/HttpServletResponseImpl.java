/*
 * Implements the servlet HTTP response over the raw HTTP stream kept in the response context.
 * Status and header setters are ignored inside an include, which is marked by the request's
 * $FORWARD$ property being Boolean.FALSE. addCookie does not make that check. addCookie, sendError
 * and sendRedirect throw once the response is committed. sendError and sendRedirect discard
 * buffered output, set the status and then flush. encodeURL reads the session, its id and where
 * the id came from out of the request context.
 */
package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.j2ee.containers.servlet.ServletResponseImpl;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet API's HTTP response: status, headers and cookies over the response's raw HTTP
 * stream (<code>$RESPONSE_OUTPUT_STREAM$</code>), and session ids in URLs.
 */
public class HttpServletResponseImpl extends ServletResponseImpl implements HttpServletResponse
{
   public static final String CLASS = HttpServletResponseImpl.class.getName();

   /**
    * @param requestContext the request's properties
    * @param responseContext the response's properties
    */
   public HttpServletResponseImpl(RequestContext requestContext, ResponseContext responseContext)
   {
      super(requestContext, responseContext);
   }

   /**
    * The stream is looked up in the response context on every call rather than kept in a field.
    */
   private HttpResponseOutputStream getRawStream()
   {
      return (HttpResponseOutputStream)getResponseContext().getProperty("$RESPONSE_OUTPUT_STREAM$");
   }

   /**
    * @param cookie the cookie to send
    * @throws IllegalStateException if the response is committed
    */
   public void addCookie(Cookie cookie)
   {
      if (isCommitted())
         throw new LocalizedIllegalStateException(CLASS, "committed");
      StringBuffer header = new StringBuffer(cookie.getName()).append('=');
      if (cookie.getValue() != null)
         header.append(cookie.getValue());
      if (cookie.getDomain() != null)
         header.append("; Domain=").append(cookie.getDomain());
      if (cookie.getPath() != null)
         header.append("; Path=").append(cookie.getPath());
      // A negative max age adds neither attribute. The 1000L makes the product long, so
      // Integer.MAX_VALUE seconds does not overflow. For example, 3600 gives Max-Age=3600 and an
      // Expires one hour ahead in RFC 1123 GMT form, and 0 gives an Expires of now.
      if (cookie.getMaxAge() >= 0)
      {
         header.append("; Max-Age=").append(cookie.getMaxAge());
         header.append("; Expires=").append(HttpDate.format(
            new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000L)));
      }
      if (cookie.getVersion() > 0)
         header.append("; Version=").append(cookie.getVersion());
      if (cookie.getComment() != null)
         header.append("; Comment=").append(cookie.getComment());
      if (cookie.getSecure())
         header.append("; Secure");
      getRawStream().addHeader("Set-Cookie", header.toString());
   }

   public boolean containsHeader(String name)
   {
      return getRawStream().getHeader(name) != null;
   }

   /**
    * Adds the session id to a URL (as <code>;jsessionid=</code>) when the request has a session
    * whose id did not come in a cookie.
    */
   public String encodeURL(String url)
   {
      RequestContext request = getRequestContext();
      HttpSession session = (HttpSession)request.getProperty("$SESSION$");
      String id = (String)request.getProperty("$JSESSIONID$");
      // The URL is returned as it is when there is no session or id, when the id arrived in a
      // cookie, or when the URL already carries one.
      if (url == null || id == null || session == null || "COOKIE".equals(request.getProperty("$JSESSIONID_SOURCE$"))
         || url.indexOf(";jsessionid=") >= 0)
         return url;
      // The id goes before the query or fragment, whichever comes first. For example, "a/b?x=1#f"
      // with id 42 becomes "a/b;jsessionid=42?x=1#f". In "p#f?x" the '?' comes after '#', so the
      // insertion point stays at '#'.
      int end = url.length();
      if (url.indexOf('#') >= 0)
         end = url.indexOf('#');
      if (url.indexOf('?') >= 0 && url.indexOf('?') < end)
         end = url.indexOf('?');
      return url.substring(0, end) + ";jsessionid=" + id + url.substring(end);
   }

   public String encodeRedirectURL(String url)
   {
      return encodeURL(url);
   }

   /**
    * @deprecated use encodeURL
    */
   public String encodeUrl(String url)
   {
      return encodeURL(url);
   }

   /**
    * @deprecated use encodeRedirectURL
    */
   public String encodeRedirectUrl(String url)
   {
      return encodeRedirectURL(url);
   }

   public void sendError(int status, String message) throws IOException
   {
      if (isCommitted())
         throw new LocalizedIllegalStateException(CLASS, "committed");
      // Output buffered so far is dropped, so the page holds only the error body.
      resetBuffer();
      setStatus(status);
      setContentType("text/html");
      // Without a message, the standard reason phrase for the status is used as the text.
      String text = message != null ? message : HttpResponseOutputStream.getReason(status);
      // "&" is escaped first; if "<" went first, the "&" of its "&lt;" would be escaped again.
      text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
      getRawStream().write("<html><head><title>" + status + "</title></head><body><h1>" + status
         + "</h1><p>" + text + "</p></body></html>\n");
      // Flushing commits the response, so later status or header calls have no effect on what was
      // sent.
      flushBuffer();
   }

   public void sendError(int status) throws IOException
   {
      sendError(status, null);
   }

   /**
    * Redirects to a location; a relative one is made absolute against the request URL.
    */
   public void sendRedirect(String location) throws IOException
   {
      if (isCommitted())
         throw new LocalizedIllegalStateException(CLASS, "committed");
      resetBuffer();
      // A request view over the same contexts supplies the scheme, host, port and URI for
      // resolving the location.
      HttpServletRequestImpl request = new HttpServletRequestImpl(getRequestContext(), getResponseContext());
      if (location.indexOf("://") < 0)
      {
         StringBuffer url = Utils.getRequestURL(request.getScheme(), request.getServerName(),
            request.getServerPort(), "");
         if (location.startsWith("/"))
            url.append(location);
         else
         {
            // A relative location replaces the last path segment. For example, URI
            // "/app/dir/page.jsp" and "next.jsp" give ".../app/dir/next.jsp".
            String uri = request.getRequestURI();
            url.append(uri.substring(0, uri.lastIndexOf('/') + 1)).append(location);
         }
         location = url.toString();
      }
      setStatus(SC_MOVED_TEMPORARILY);
      setHeader("Location", location);
      flushBuffer();
   }

   public void setDateHeader(String name, long date)
   {
      setHeader(name, HttpDate.format(new Date(date)));
   }

   public void addDateHeader(String name, long date)
   {
      addHeader(name, HttpDate.format(new Date(date)));
   }

   public void setHeader(String name, String value)
   {
      if (isIncluded())
         return;
      // Content-Type takes the same path as a direct setContentType call instead of going to the
      // raw stream.
      if ("Content-Type".equalsIgnoreCase(name))
         setContentType(value);
      else
         getRawStream().setHeader(name, value);
   }

   public void addHeader(String name, String value)
   {
      if (!isIncluded())
         getRawStream().addHeader(name, value);
   }

   public void setIntHeader(String name, int value)
   {
      setHeader(name, Integer.toString(value));
   }

   public void addIntHeader(String name, int value)
   {
      addHeader(name, Integer.toString(value));
   }

   public void setStatus(int status)
   {
      if (!isIncluded())
         getRawStream().setStatusCode(status);
   }

   /**
    * @deprecated use setStatus(int) or sendError
    */
   public void setStatus(int status, String message)
   {
      if (!isIncluded())
      {
         getRawStream().setStatusCode(status);
         // The message becomes the status line's reason phrase in place of the standard one.
         getRawStream().setReasonPhrase(message);
      }
   }

   /**
    * @return true inside an include, where the included servlet cannot change status or headers
    */
   private boolean isIncluded()
   {
      // Only an explicit Boolean.FALSE counts as an include; a missing property or TRUE does not.
      return Boolean.FALSE.equals(getRequestContext().getProperty("$FORWARD$"));
   }
}
