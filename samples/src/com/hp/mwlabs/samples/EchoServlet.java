/*
 * Builds the whole plain-text echo in a StringWriter before writing any of the body. The response
 * settings that parameters steer (buffer size, status, locale and content type) are therefore
 * applied first, and the encoding and buffer size it reports are the ones in force. The forward
 * check runs first and returns, so the target servlet answers alone. Include runs after the echo
 * is written, and flush runs last so that its committed line follows everything else.
 */
package com.hp.mwlabs.samples;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sample servlet: writes back what it sees of the request, one <code>name=value</code> a line.
 * Request parameters steer the response: <code>status</code> (a status code),
 * <code>locale</code> (e.g. <code>fr_FR</code>: the response locale, and the charset the
 * container maps it to), <code>buffer</code> (the buffer size), <code>stream=1</code> (write
 * through the output stream as UTF-8 bytes instead of the writer), <code>reset=1</code> (write a
 * line, reset the buffer and go on), <code>flush=1</code> (flush the buffer before the end),
 * <code>forward=path</code> and <code>include=path</code> (dispatch to another servlet).
 */
public class EchoServlet extends HttpServlet
{
   public static final String CLASS = EchoServlet.class.getName();

   protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      // the forwarded request keeps the parameter in a lower layer, but not in its query string
      if (request.getParameter("forward") != null && request.getQueryString().indexOf("forward=") >= 0)
      {
         request.getRequestDispatcher(request.getParameter("forward")).forward(request, response);
         return;
      }
      // The buffer size can only be changed before any body is written, which is one reason the
      // echo is buffered first; a non-numeric buffer or status value throws NumberFormatException
      // out of service.
      if (request.getParameter("buffer") != null)
         response.setBufferSize(Integer.parseInt(request.getParameter("buffer")));
      if (request.getParameter("status") != null)
         response.setStatus(Integer.parseInt(request.getParameter("status")));
      response.setHeader("X-Servlet", getServletName());
      String locale = request.getParameter("locale");
      if (locale != null)
      {
         response.setContentType("text/plain");
         // The locale is split at the first underscore, so fr_FR gives language fr and country FR,
         // while fr alone gives a language-only locale; the content type above carries no charset,
         // so the response encoding can follow from the locale.
         int underscore = locale.indexOf('_');
         response.setLocale(underscore < 0 ? new Locale(locale) : new Locale(locale.substring(0, underscore), locale.substring(underscore + 1)));
      }
      else
         response.setContentType("text/plain; charset=UTF-8");

      StringWriter text = new StringWriter();
      PrintWriter out = new PrintWriter(text);
      out.println("servlet=" + getServletName());
      out.println("method=" + request.getMethod());
      out.println("requestURI=" + request.getRequestURI());
      out.println("requestURL=" + request.getRequestURL());
      out.println("contextPath=" + request.getContextPath());
      out.println("servletPath=" + request.getServletPath());
      out.println("pathInfo=" + request.getPathInfo());
      out.println("queryString=" + request.getQueryString());
      out.println("contentType=" + request.getContentType());
      out.println("characterEncoding=" + request.getCharacterEncoding());
      // A sorted copy of the parameter map gives the param lines in name order; any name from
      // getParameterNames that the map lacks is reported, showing where the two views disagree.
      Map parameters = new TreeMap(request.getParameterMap());
      for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
      {
         String name = (String)names.nextElement();
         if (!parameters.containsKey(name))
            out.println("missingFromMap=" + name);
      }
      for (java.util.Iterator it = parameters.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry entry = (Map.Entry)it.next();
         // Each value is a String array, printed by Arrays.asList as, e.g., [a, b] for a repeated
         // parameter.
         out.println("param." + entry.getKey() + "=" + Arrays.asList((String[])entry.getValue()));
      }
      out.println("header.User-Agent=" + request.getHeader("user-agent"));
      // Both getIntHeader and getDateHeader return -1 when the header is absent.
      out.println("intHeader.X-Number=" + request.getIntHeader("X-Number"));
      out.println("dateHeader.If-Modified-Since=" + request.getDateHeader("If-Modified-Since"));
      Cookie[] cookies = request.getCookies();
      // getCookies returns null when the request has no cookies, hence the null test in the loop
      // condition.
      for (int i = 0; cookies != null && i < cookies.length; i++)
         out.println("cookie." + cookies[i].getName() + "=" + cookies[i].getValue());
      out.println("locale=" + request.getLocale());
      out.println("tempdir=" + getServletContext().getAttribute("javax.servlet.context.tempdir"));
      out.println("responseEncoding=" + response.getCharacterEncoding());
      out.println("bufferSize=" + response.getBufferSize());
      out.flush();

      if (request.getParameter("stream") != null)
      {
         // The bytes are always UTF-8 and their exact count is set as the content length;
         // returning here keeps getWriter from being called after getOutputStream, which the
         // servlet API does not allow.
         byte[] bytes = text.toString().getBytes("UTF-8");
         response.setContentLength(bytes.length);
         OutputStream stream = response.getOutputStream();
         stream.write(bytes);
         return;
      }
      PrintWriter writer = response.getWriter();
      if (request.getParameter("reset") != null)
      {
         writer.println("this line is dropped");
         // Discards the uncommitted line just written, so it never reaches the client.
         response.resetBuffer();
      }
      writer.print(text.toString());
      if (request.getParameter("include") != null)
         request.getRequestDispatcher(request.getParameter("include")).include(request, response);
      if (request.getParameter("flush") != null)
      {
         // flushBuffer commits the response, so the following line reports true and lands in the
         // buffer after the commit.
         response.flushBuffer();
         writer.println("committed=" + response.isCommitted());
      }
   }
}
