package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.session.BasicSessionParent;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionParent;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.j2ee.containers.servlet.BasicHeader;
import com.hp.mwlabs.j2ee.containers.servlet.BasicParameters;
import com.hp.mwlabs.j2ee.containers.servlet.ServletRequestImpl;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityRoleReference;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityRoleReferences;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SessionConfiguration;
import com.hp.mwlabs.j2ee.containers.servlet.session.DefaultSessionIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HttpServletRequestImpl implements the HttpServletRequest interface.
 */

public class HttpServletRequestImpl extends ServletRequestImpl implements HttpServletRequest
{

  //
  // Constants
  //

  public static final String CLASS = HttpServletRequestImpl.class.getName();
  /**
   * Message keys passed to the log channel and to LocalizedIllegalStateException.
   */
  private static final String MESSAGE_SESSION_PARENT_LOOKUP = "sessionParentLookup";
  private static final String MESSAGE_INVALID_SESSION_PARENT = "invalidSessionParent";
  private static final String MESSAGE_NULL_SESSION_PARENT = "nullSessionParent";
  private static final String MESSAGE_SESSION_LOOKUP = "sessionLookup";
  private static final String MESSAGE_CREATE_SESSION_ID = "createSessionId";
  private static final String MESSAGE_ADD_SESSION_PARENT = "addSessionParent";
  private static final String MESSAGE_ADD_SESSION = "addSession";
  private static final String MESSAGE_SESSION_UPDATE = "sessionUpdate";
  private static final String MESSAGE_READ_POST_DATA_ERR = "readPostDataErr";

  //
  // Instance members
  //

  private boolean m_cookiesParsed;

  //
  // Constructors
  //

  /**
   * Constructs a new HttpServletRequestImpl with the specified request context and response context.
   */
  public HttpServletRequestImpl(RequestContext requestContext, ResponseContext responseContext)
  {
    super(requestContext, responseContext);
    // Cookies are parsed lazily on first access, so every request starts unparsed.
    setCookiesParsed(false);
  }

  //
  // Methods
  //

  /**
   * Sets whether or not the cookies have been parsed.
   */
  protected void setCookiesParsed(boolean cookiesParsed)
  {
    m_cookiesParsed = cookiesParsed;
  }

  /**
   * Returns whether or not the cookies have been parsed.
   */
  protected boolean areCookiesParsed()
  {
    return m_cookiesParsed;
  }

  /**
   * Reads exactly contentLength bytes of form-encoded body and adds the decoded pairs to params.
   * If the body is shorter, an EOFException is raised, logged as a warning and swallowed, so
   * params keeps only its query string values.
   */
  private void procPostData(BasicParameters params, int contentLength)
  {
    String encoding;
    DataInputStream reader;
    byte buffer[];
    ByteArrayOutputStream bytes;
    int remaining;
    int count;

    try
    {
      // The charset comes from the request encoding, then the input encoding, then ISO-8859-1.
      encoding = this.getCharacterEncoding();
      if (encoding==null)
      {
        encoding = this.getInpCharEncoding();
        if (encoding==null)
        {
          encoding = "ISO-8859-1";
        }
      }

      reader = new DataInputStream(this.createInputStream());
      bytes = new ByteArrayOutputStream();
      // The buffer never exceeds 4096 bytes. For example, a content length of 10000 reads 4096,
      // 4096 and then 1808 bytes; a content length of 100 uses a 100-byte buffer.
      buffer = new byte[Math.min(contentLength, 4096)];
      remaining = contentLength;
      while (remaining>0)
      {
        count = reader.read(buffer, 0, Math.min(buffer.length, remaining));
        if (count<0)
        {
          throw new EOFException();
        }
        bytes.write(buffer, 0, count);
        remaining -= count;
      }
      reader.close();

      params.processQueryString(new String(bytes.toByteArray(), encoding), encoding);
    }
    catch(IOException ex)
    {
      super.m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_READ_POST_DATA_ERR, ex.getMessage());
    }
  }

  /**
   * Reads the parameters and stores the results in a BasicParameters object, if they haven't already been read.
   * @return  The BasicParameters object.
   */
  protected BasicParameters readParametersIfNeeded()
  {
    BasicParameters params;
    Stack   stack;
    int     i;
    String  queryString;
    String  contentType;
    int     contentLength;
    String  method;

    // Parameters are built once per request and cached in the request context. The $QUERY_STRINGS$
    // stack must be present when they are first built. An empty stack caches null, so the next
    // call builds again.
    params = (BasicParameters)this.getRequestContext().getProperty("$PARAMETERS$");
    if (params==null)
    {
      ///////////////
      //
      // Combine the query strings together to form a single set of query string parameters.
      //
      ///////////////

      stack = (Stack)this.getRequestContext().getProperty("$QUERY_STRINGS$");
      for (i=0 ; i<stack.size() ; i++)
      {
        // Each layer takes the previous layer as its parent. For example, two query strings give
        // two chained objects, and the last one is returned and cached.
        params = new BasicParameters(params);                             // Each BasicParameters object has a parent which is the BasicParameters before it in the stack.

        queryString = (String)stack.elementAt(i);
        if (queryString!=null)
        {
          params.processQueryString(queryString);
        }

        //
        // If this is the first element in the stack (this is the HTTP request), then read in any x-www-form-urlencoded
        // post data into the BasicParameters object.
        //

        if (i==0)
        {
          // The body is read here only if the servlet has not already taken the input stream or
          // reader. Otherwise those bytes would be consumed twice.
          if (!this.hasInputStream() && !this.hasReader())
          {
            contentType = this.getContentType();
            if (contentType!=null)
            {
              // The type is compared without its parameters, so a body sent as
              // "application/x-www-form-urlencoded; charset=UTF-8" is read too (in that charset).
              if (new BasicHeader(contentType).getValue().equalsIgnoreCase("application/x-www-form-urlencoded"))
              {
                contentLength = this.getContentLength();
                if (contentLength>0)
                {
                  method = this.getMethod();
                  if (method!=null)
                  {
                    if (method.equals("POST"))
                    {
                      procPostData(params, contentLength);
                    }
                  }
                }
              }
            }
          }
        }
      }

      this.getRequestContext().setProperty("$PARAMETERS$", params);
    }

    // Marked as read even when the cached object was reused.
    this.setParametersRead(true);

    return(params);
  }

  /**
   * Returns the authorization scheme of the request, e.g. "BASIC".
   * @return A String with the authorization scheme of the request, or null.
   */
  public String getAuthType()
  {
    return((String)this.getRequestContext().getProperty("$AUTH_TYPE$"));
  }

  /**
   * Returns an array of Cookie objects that contains all of the cookies that were included with the
   * request.
   * @return An array of Cookie objects containing all of the cookies that were included with the request or null.
   */
  public Cookie[] getCookies()
  {
    return(this.parseCookiesIfNeeded());
  }

  /**
   * Parses the values of the Cookie header for a request, and populates the Cookie vector with the cookies in that header.
   * @param cookiesList   The Vector to populate.
   */
  protected void addCookiesFromCookieHeader(String cookieHeader, Vector cookiesList)
  {
    StringTokenizer tokenizer;
    String token;
    int eqIndex;
    String name;
    String value;

    tokenizer = new StringTokenizer(cookieHeader, ";");
    while(tokenizer.hasMoreTokens())
    {
      token = tokenizer.nextToken().trim();

      // Tokens with no "=" or with "=" first are skipped. Names and values are trimmed, and the
      // value keeps any surrounding quotes.
      eqIndex = token.indexOf("=");
      if (eqIndex>0)
      {
        name = token.substring(0, eqIndex).trim();
        value = token.substring(eqIndex+1).trim();
        if (!isReserved(name))
        {
          cookiesList.add(new Cookie(name, value));
          // Any name starting with JSESSIONID in any case sets the session id. With several such
          // cookies, the last one parsed wins. Writing the source as COOKIE here overrides an id
          // taken from the URL.
          if (name.toUpperCase().startsWith("JSESSIONID"))                      // Set the JSESSIONID and its source.
          {
            this.getRequestContext().setProperty("$JSESSIONID$", value);
            this.getRequestContext().setProperty("$JSESSIONID_SOURCE$", "COOKIE");
          }
        }
      }
    }

    return;
  }

  /**
   * Returns a boolean indicating whether or not the named attribute is a reserved attribute.
   * @param   name  The name of the attribute to check.  
   * @return  A boolean; true if the named attribute is a reserved cookie name, false if the name is not reserved.
   */
  private boolean isReserved(String name)
  {
    // Currently the only reserved cookie is "Version".
    
    return name.equalsIgnoreCase("Version");
  }

  /**
   * Parses the cookies if they haven't already been parsed.
   * @return An array of Cookie objects containing the cookies supplied with the request, or null.
   */
  protected Cookie[] parseCookiesIfNeeded()
  {
    // Parsing runs once per request. When no cookies are found nothing is cached and the flag is
    // still set, so later calls return null from the empty property.
    Cookie cookies[] = null;

    ///////////////
    //
    // Test to see if the cookies have already been parsed and cached.
    //
    ///////////////

    if (!areCookiesParsed())
    {
      Enumeration headers;
      Vector      cookiesList;
      int         i;

      //
      // Iterate through all Cookie headers pulling out the cookie info. There may be more than one
      // Cookie header.
      //

      headers = getHeaders("Cookie");
      // There may be several Cookie headers, and all are merged into one list in header order.
      if (headers.hasMoreElements())
      {
        cookiesList = new Vector();

        while(headers.hasMoreElements())
          addCookiesFromCookieHeader((String)headers.nextElement(), cookiesList);

        if (cookiesList.size()>0)
        {

          ///////////////
          //
          // Convert the Vector to a concrete array.
          //
          ///////////////

          cookies = new Cookie[cookiesList.size()];
          for (i=0 ; i<cookies.length ; i++)
          {
            cookies[i] = (Cookie)cookiesList.get(i);
          }

          ///////////////
          //
          // Cache the cookies in the request context. If no cookies were retrieved, don't cache
          // anything. If we had an attempt to retrieve cookies on a previous trip and it failed, we
          // wouldn't have come into the body of this block.
          //
          ///////////////

          this.getRequestContext().setProperty("$COOKIES$", cookies);
        }
      }

      setCookiesParsed(true);
    }
    else
      cookies = (Cookie[])this.getRequestContext().getProperty("$COOKIES$");

    return(cookies);
  }

  /**
   * Gets the value of the specified request header as a <code>long</code> value that represents a
   * <code>Date</code> object.
   * @param   name  The name of the request header to retrieve.
   * @return  A long value representing a date.
   */
  public long getDateHeader(String name)
  {
    long lvalue = -1L;
    String value;

    value = getHeader(name);
    if (value!=null)
    {
      try
      {
        // Returns -1 both when the header is absent and when it cannot be parsed as an HTTP date.
        lvalue = HttpDate.parseDate(value).getTime();
      }
      catch(ParseException ex)
      {
        ; // Ignore
      }
    }

    return(lvalue);
  }

  /**
   * Returns the value of the specified request header as a String. If the request did not include
   * a header of the specified name, this method returns null. If there are multiple headers with the
   * same name, this method returns the first head in the request. The header name is case insensitive.
   * You can use this method with any request header.
   * @param   name  A String specifying the header name.
   * @return  A String containing the value of the requested header, or null if the request does not
   *          have a header of that name.
   */
  public String getHeader(String name)
  {
    // Header access relies on the request input stream already being stored under
    // $REQUEST_INPUT_STREAM$.
    HttpRequestInputStream stream = (HttpRequestInputStream)this.getRequestContext().getProperty("$REQUEST_INPUT_STREAM$");
    return(stream.getHeader(name));
  }

  /**
   * Returns all the values of the specified request header as an <code>Enumeration</code> of String
   * objects.
   * Some headers, such as <code>Accept-Language</code> can be sent by clients as several headers
   * each with a different value rather than sending the header as a comma separated list.
   * If the request did not include any headers of the specified name, this method returns an empty
   * <code>Enumeration</code>. The header name is case insensitive. You can use this method with
   * any request header.
   * @param   name  A String specifying the header name.
   * @return  A <code>Enumeration</code> containing the values of the requested header, or an empty
   *          Enumeration if the request does not have any headers of that name.
   */
  public Enumeration getHeaders(String name)
  {
    HttpRequestInputStream stream = (HttpRequestInputStream)this.getRequestContext().getProperty("$REQUEST_INPUT_STREAM$");
    return(stream.getHeaders(name));
  }

  /**
   * Returns an Enumeration of all the header names this request contains
   * If the request has no headers, this method returns an empty Enumeration.
   * Some servlet containers do not allow servlets to access headers using this method,
   * in which case this method returns null.
   * @return  An Enumeration of Strings containing the names of the request headers.
   */
  public Enumeration getHeaderNames()
  {
    HttpRequestInputStream stream = (HttpRequestInputStream)this.getRequestContext().getProperty("$REQUEST_INPUT_STREAM$");
    return(stream.getHeaderNames());
  }

  /**
   * Returns the value of the specified request header as an int. If the request does not have a header
   * of the specified name, this method returns -1. If the header value can't be converted to an int,
   * this method throws a NumberFormatException. The header name is case insensitive. You can use this
   * method with any request header.
   * @param   name  A String specifying the name of the header.
   * @return  An int representing the value of the header.
   */
  public int getIntHeader(String name)
  {
    String value;
    int    ivalue = -1;

    value = getHeader(name);
    // A missing header gives -1; a non-numeric value throws NumberFormatException to the caller.
    if (value!=null)
      ivalue = Integer.parseInt(value);

    return(ivalue);
  }

  /**
   * Returns the name of the HTTP method with which this request was made, for example, GET, POST,
   * or PUT.
   * @return  A String specifying the name of the method with which this request was made.
   */
  public String getMethod()
  {
    return((String)this.getRequestContext().getProperty("$METHOD$"));
  }

  /**
   * Returns any extra path information associated with the URL the client sent when it made this
   * request. The extra path information follows the servlet path but precedes the query string.
   * This method returns null if there was no extra path information.
   * @return  A String specifying extra path information that comes after the servlet path but before
   *          the query string in the request URL or null if there was no extra path information.
   */
  public String getPathInfo()
  {
    return((String)this.getRequestContext().getProperty("$PATH_INFO$"));
  }

  /**
   * Returns any extra path information after the servlet name but before the query string, and translates
   * it to a real path. Same as getPathInfo(), but returns the path information translated to a real path.
   * @return  A String specifying real path information that comes after the servlet path but before the
   *          query string in the request URL or null if there was no extra path information.
   */
  public String getPathTranslated()
  {
    String path;
    String pathInfo;
    File appDir;

    path = null;
    pathInfo = this.getPathInfo();
    if (pathInfo!=null)
    {
      appDir = ((WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$")).getDirectory();
      // Returns null when there is no path info or no application directory. For example,
      // directory /srv/app with path info /a/b gives /srv/app/a/b.
      if (appDir!=null)              // The application directory can be null.
      {
        path = new File(appDir, pathInfo).getAbsolutePath();
      }
    }
    return(path);
  }

  /**
   * Returns the portion of the request URI that indicates the context of the request.
   * The context path always comes first in a request URI. The path starts with a "/" character but does
   * not end with a "/" character. This method returns an empty string if the context path is the "/" path.
   * @return  A String specifying the portion of the request URI that indicates the context of the request.
   */
  public String getContextPath()
  {
    String contextPath;

    contextPath = ((WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$")).getContextPath();
    // The root context "/" is reported as an empty string, so context path plus servlet path never
    // starts with "//".
    if (contextPath.equals("/"))
    {
      contextPath = "";
    }

    return(contextPath);
  }

  /**
   * Returns the query string that is contained in the request URL after the path.
   * This method returns null if the URL does not have a query string. Same as the value of the CGI variable QUERY_STRING.
   * @return  A String containing the query string or null if the URL contains no query string.
   */
  public String getQueryString()
  {
    return((String)this.getRequestContext().getProperty("$QUERY_STRING$"));
  }

  /**
   * Returns the login of the user making this request, if the user has been authenticated, or null if the
   * user has not been authenticated. Whether the user name is sent with each subsequent request depends
   * on the browser and type of authentication. Same as the value of the CGI variable REMOTE_USER.
   * @return  A String specifying the login of the user making this request, or null if the user login is not known.
   */
  public String getRemoteUser()
  {
    String     remoteUser;
    Principal  userPrincipal;

    userPrincipal = this.getUserPrincipal();
    if (userPrincipal!=null)
      remoteUser = userPrincipal.getName();
    else
      remoteUser = null;

    return(remoteUser);
  }

  /**
   * If the session has been created from a Single Signon-enabled application, then return the Subject
   * from the parent session which all members of the SSO participate in. If it's not an SSO session,
   * then return the Subject from this session.
   * @return  A Subject, or null if no Subject has been set.
   */
  protected Subject getSubject()
  {
    HttpSession  session;
    Subject      subject;

    // Uses getSession(false), so checking the Subject never creates a session.
    if ( ((WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$")).isSingleSignon())
    {
      session = getSession(false);
      if (session!=null)
      {

        ///////////////
        //
        // The session was created as a member of a single sign-on group. Fetch the session
        // so that we can determine the other members of the single sign-on group that we're a part of.
        //
        ///////////////

        try
        {
          // For single sign-on the Subject is stored in the parent session under "SUBJECT". The
          // parent is found by this session's id, and a lookup failure is raised as an illegal
          // state.
          subject = (Subject)((BasicSessionParent)this.getSessionManagerConnection().getSession(session.getId()).getSessionObject()).get("SUBJECT");
        }
        catch(SessionManagerException ex)
        {
          throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_PARENT_LOOKUP);
        }
      }
      else
      {

        ///////////////
        //
        // Not in a session, therefore no Principal.
        //
        ///////////////

        subject = null;
      }
    }
    else
    {

      ///////////////
      //
      // Not an single sign-on application. The subject can be retrieved from the session.
      //
      ///////////////

      session = getSession(false);
      if (session!=null)
      {
        subject = ((HttpSessionImpl)session).getSubject();
      }
      else
      {
        subject = null;
      }
    }

    return(subject);
  }

  /**
   * Returns a boolean indicating whether the authenticated user is included in the specified logical
   * "role". Roles and role membership are defined in the deployment descriptor. If the user has not
   * been authenticated, the method returns false.
   * @param   role  The name of the logical role to check.
   * @return  A boolean indicating whether the authenticated user is included in the specified logical "role".
   */
  public boolean isUserInRole(String role)
  {
    Subject subject;
    WebApplicationBean application;
    SecurityRoleReferences refs;
    String[] linkedRoles;
    String linkedRole;
    SecurityRoleReference ref;
    boolean inRole;

    subject = this.getSubject();
    application = (WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$");
    if (subject!=null)
    {

      ///////////////
      //
      // First see if the requested role is a "linked" role. If it is, then we'll find out what it's linked to and check
      // to see if the subject is a member of that role instead.
      //
      ///////////////

      refs = (SecurityRoleReferences)this.getRequestContext().getProperty("$SECURITY_ROLE_REFS$");
      if (refs!=null)
      {
        ref = refs.getSecurityRoleReference(role);
        if (ref!=null)
        {
          linkedRole = ref.getLink();
        }
        else
        {
          linkedRole = role;
        }
      }
      else
      {
        linkedRole = role;
      }

      linkedRoles = new String[] { linkedRole };

      // The request URI is passed along so the application can scope the role check to the
      // resource requested.
      inRole = application.isUserInRoles(subject, linkedRoles, this.getRequestURI());
    }
    else
    {
      inRole = false;
    }

    return(inRole);
  }

  /**
   * Returns a java.security.Principal object containing the name of the current authenticated user.
   * If the user has not been authenticated, the method returns null.
   * @return  A java.security.Principal containing the name of the user making this request or null.
   */
  public Principal getUserPrincipal()
  {
    Principal userPrincipal;
    Subject subject;
    WebApplicationBean application;

    // No Subject means no Principal, so getRemoteUser returns null too.
    subject = this.getSubject();
    application = (WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$");
    if (subject!=null)
    {
      userPrincipal = application.getPrimaryPrincipal(subject);
    }
    else
    {
      userPrincipal = null;
    }

    return(userPrincipal);
  }

  /**
   * Returns the part of this request's URL from the protocol name up to the query string.
   * @return A String containing the part of the URL from the protocol name up to the query string.
   */
  public String getRequestURI()
  {
    return((String)this.getRequestContext().getProperty("$PATH$"));
  }

  /**
   * Reconstructs the URL the client used to make the request. The returned URL contains a protocol,
   * server name, port number, and server path, but it does not include query string parameters.
   * @return A StringBuffer containing the reconstructed URL the client used to make the request.
   */
  public StringBuffer getRequestURL()
  {
    return(Utils.getRequestURL(this.getScheme(), this.getServerName(), this.getServerPort(), this.getRequestURI()));
  }

  /**
   * Returns the part of this request's URL that calls the servlet. This path starts with a "/" character
   * and includes either the servlet name or a path to the servlet, but does not include any extra path
   * information or a query string.
   * Same as the value of the CGI variable SCRIPT_NAME.
   * @return  A String containing the name or path of the servlet being called, as specified in the request URL,
   *          decoded, or null if the request was not made using the format of the original specified URL.
   */
  public String getServletPath()
  {
    return((String)this.getRequestContext().getProperty("$SERVLET_PATH$"));
  }

  /**
   * Returns the session ID from the HTTP request. Cookie is preferred over URL as a source for the session id.
   * @return  A String containing the session ID.
   */
  public String getRequestedSessionId()
  {
    // Parsing the cookies first lets a JSESSIONID cookie take precedence over an id set from the
    // URL.
    parseCookiesIfNeeded();
    return((String)this.getRequestContext().getProperty("$JSESSIONID$"));
  }

  /**
   * Checks whether the requested session ID came in as a cookie.
   * @return A boolean indicating whether the session ID came in as a cookie.
   */
  public boolean isRequestedSessionIdFromCookie()
  {
    boolean isFromCookie;
    String jsessionId;
    String jsessionIdSource;

    isFromCookie = false;

    // Both this and the URL check return false when no id was requested or when no source was
    // recorded.
    jsessionId = this.getRequestedSessionId();
    if (jsessionId!=null)
    {
      jsessionIdSource = (String)this.getRequestContext().getProperty("$JSESSIONID_SOURCE$");
      if (jsessionIdSource!=null)
      {
        isFromCookie = jsessionIdSource.equals("COOKIE");
      }
    }

    return(isFromCookie);
  }

  /**
   * Checks whether the requested session ID came in as part of the request URL.
   * @return A boolean indicating whether the session ID came in as part of the request URL.
   */
  public boolean isRequestedSessionIdFromURL()
  {
    boolean isFromURL;
    String jsessionId;
    String jsessionIdSource;

    isFromURL = false;

    jsessionId = this.getRequestedSessionId();
    if (jsessionId!=null)
    {
      jsessionIdSource = (String)this.getRequestContext().getProperty("$JSESSIONID_SOURCE$");
      if (jsessionIdSource!=null)
      {
        isFromURL = jsessionIdSource.equals("URL");
      }
    }

    return(isFromURL);
  }

  /**
   * Checks whether the requested session ID came in as part of the request URL.
   * @return A boolean indicating whether the session ID came in as part of the request URL.
   * @deprecated Use isRequestedSessionIdFromURL() instead.
   */
  public boolean isRequestedSessionIdFromUrl()
  {
    return(this.isRequestedSessionIdFromURL());
  }

  /**
   * Checks whether the requested session ID is still valid. If the server has established this
   * session (the requestedSessionId is one that the server has created) but it has timed out, then
   * this method is required to return false. If this request has no session or has an invalid session,
   * this method is required to return false.
   * @return A boolean indicating whether the session ID is still valid. 
   */
  public boolean isRequestedSessionIdValid()
  {
    boolean isValid = false;

    // Check the current HttpSession, if there is one.

    HttpSessionImpl currentSession = (HttpSessionImpl) this.getRequestContext().getProperty("$SESSION$");
    if (currentSession!=null)
    {
      isValid = currentSession.isValid();
    }
    else
    {
      // Parse the cookies first, since parseCookiesIfNeeded() sets the JSESSIONID property from a session cookie.

      this.parseCookiesIfNeeded();
      String jsessionId = (String) this.getRequestContext().getProperty("$JSESSIONID$");
  
      // Check to see if this session exists and is not timed out.

      if (jsessionId!=null)
      {
        SessionManagerConnection connection = this.getSessionManagerConnection();
        SessionInfo info;
  
        try
        {
          // A lookup failure is treated the same as an unknown id and yields false. Regular
          // sessions are kept as "owner/id"; a single sign-on id names the parent as it is.
          info = connection.getSession(((WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$")).isSingleSignon()
            ? jsessionId : this.getSessionOwner().getOwnerName()+"/"+jsessionId);
        }
        catch(SessionManagerException ex)
        {
          info = null;
        }

        if (info!=null)
        {
          long currentTime = System.currentTimeMillis();
          // Both timeouts are deadlines in milliseconds: the session is valid while neither has
          // passed.
          isValid = info.getLifeTimeout() > currentTime && info.getIdleTimeout() > currentTime;
        }
      }
    }

    return(isValid);
  }

  /**
   * Returns the current session associated with this request, or if the request does not have a session,
   * creates one, if "create" is true. If "create" is false, then if the request doesn't have a session, then
   * this method just returns null.
   * @return A HttpSession associated with this request, or null.
   */
  public HttpSession getSession(boolean create)
  {
    WebApplicationBean application;

    application = (WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$");
    // Single sign-on applications keep per-application child sessions under a shared parent;
    // others use one session keyed by owner and id.
    if (application.isSingleSignon())
      return(this.getSingleSignonSession(create));
    else
      return(this.getRegularSession(create));
  }

  protected HttpSession getRegularSession(boolean create)
  {
    HttpSessionImpl session = null;
    SessionInfo sessionInfo;
    WebApplicationBean application;
    SessionManagerConnection connection;
    String sessionId;
    DefaultSessionIdentifier sessionIdentifier;
    WebApplicationBean owner;
    Cookie cookie;
    HttpServletResponse responseImpl;
    SessionConfiguration sessionConfig;
    int minutes;

    //
    // Check to see if a session has already been created for this request. If it has, then no
    // need to look it up.
    //

    session = (HttpSessionImpl)this.getRequestContext().getProperty("$SESSION$");
    // A cached session is returned without rechecking validity.
    if (session!=null)
    {
      return(session);
    }

    //
    // No session currently assigned to this request. Get the HttpSession, if there is one, from the
    // session manager and get the session identifier, if there is one.
    //

    application = (WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$");
    connection = this.getSessionManagerConnection();
    owner = this.getSessionOwner();
    this.parseCookiesIfNeeded();

    sessionId = (String)this.getRequestContext().getProperty("$JSESSIONID$");
    if (sessionId!=null)
    {

      /////////////
      //
      // There was a session id passed in, so get the session.
      //
      /////////////

      try
      {
        // Regular sessions are stored under "owner/id". For example, owner "shop" and cookie id
        // "abc" give the key "shop/abc", while the cookie itself carries only "abc".
        sessionInfo = connection.getSession(owner.getOwnerName()+"/"+sessionId);
      }
      catch(SessionManagerException ex)
      {
        throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_LOOKUP, ex.getMessage());
      }

      //
      // If there is a session, then get the HttpSession associated with it. Then, verify that the
      // HttpSession is still valid.
      //

      if (sessionInfo!=null)
      {
        session = (HttpSessionImpl)sessionInfo.getSessionObject();
        session.setSessionInfo(sessionInfo);

        // An invalid stored session is not reused. It falls through, and a new one is created only
        // if create is true; otherwise null is returned.
        if (session.isValid())
        {

          //
          // The session is viable and has been retrieved. Set new to false.
          //

          session.setNew(false);

          //
          // Add a cookie which holds the JSESSIONID.
          //

          cookie = new Cookie("JSESSIONID", sessionId);
          cookie.setPath("/");

          responseImpl = (HttpServletResponse)this.getResponseContext().getProperty("$RESPONSE$");
          try
          {
            responseImpl.addCookie(cookie);
            // Records whether the JSESSIONID cookie reached the response. If headers were already
            // committed, addCookie throws and false is stored instead.
            this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
          }
          catch(IllegalStateException ex)
          {
            // If the header was already sent (sometimes the session is created after the output stream
            // has been created and the headers have been sent) then an IllegalStateException is thrown.
            // In that case, record the fact that the JSESSIONID cookie wasn't set.
            this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
          }
        }
      }
    }

    //
    // If a session wasn't found or the retrieved session is not valid, then create one if told to.
    //

    if (session==null||!session.isValid())
    {
      if (create)
      {

        ///////////////
        //
        // Generate a session identifier from the session manager connection.
        //
        ///////////////

        sessionId = connection.createSessionId();
        if (sessionId==null)
        {
          throw new LocalizedIllegalStateException(CLASS, MESSAGE_CREATE_SESSION_ID);
        }

        session = new HttpSessionImpl(sessionId);
        sessionIdentifier = new DefaultSessionIdentifier(owner.getOwnerName(), sessionId);
        session.setSessionIdentifier(sessionIdentifier);

        ///////////////
        //
        // Now create session Info object containing the retrieved session identifier and the new
        // session object and register the object.
        //
        ///////////////

        sessionInfo = connection.createSessionInfo(owner.getOwnerName()+"/"+sessionId, session);
        // The session and its SessionInfo are linked both ways before registration, so the stored
        // info already points at its session object.
        session.setSessionInfo(sessionInfo);
        sessionInfo.setSessionObject(session);

        ///////////////
        //
        // Get the session timeout value from the web application's deployment descriptor.
        //
        ///////////////

        sessionConfig = application.getDeploymentDescriptor().getSessionConfiguration();
        if (sessionConfig!=null)
        {
          minutes = sessionConfig.getTimeout();
          // A timeout of zero or less leaves the session's default interval in place and does not
          // attach the web application. A positive value converts minutes to seconds; for example,
          // 30 gives 1800.
          if (minutes>0)
          {
            session.setWebApplication(application);
            session.setMaxInactiveInterval(minutes*60);          // 60 seconds for each minute.
          }
        }

        ///////////////
        //
        // Add the session to the session manager.
        //
        ///////////////

        try
        {
          connection.addSession(sessionInfo);
        }
        catch(SessionManagerException ex)
        {
          throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION, ex);
        }

        //
        // The session has been created. Cache it in the request context.
        //

        this.getRequestContext().setProperty("$SESSION$", session);
        this.getRequestContext().setProperty("$JSESSIONID$", sessionId);

        //
        // Add a cookie which holds the JSESSIONID.
        //

        cookie = new Cookie("JSESSIONID", sessionId);
        cookie.setPath("/");

        responseImpl = (HttpServletResponse)this.getResponseContext().getProperty("$RESPONSE$");
        try
        {
          // The cookie path is "/", so the id is sent for every path on the host, not just this
          // context.
          responseImpl.addCookie(cookie);
          this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
        }
        catch(IllegalStateException ex)
        {

          //
          // If the header was already sent (sometimes the session is created after the output stream
          // has been created and the headers have been sent) then an IllegalStateException is thrown.
          // In that case, record the fact that the JSESSIONID cookie wasn't set.
          //

          this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
        }

        //
        // Fire the session created event.
        //

        session.fireSessionCreated();
      }
      else
      {
        session = null;
      }
    }

    //
    // If we got a session then cache it in the request context.
    //

    if (session!=null)
    {
      // Runs for both retrieved and newly created sessions, but only on the first call per
      // request. Later calls return the cached $SESSION$ at the top of the method.
      application.initializeSession(session);
      session.setRequestContext(this.getRequestContext());
      this.getRequestContext().setProperty("$SESSION$", session);
    }

    //
    // Return the session.
    //

    return(session);
  }

  protected HttpSession getSingleSignonSession(boolean create)
  {
    HttpSessionImpl session = null;
    SessionInfo sessionInfo;
    WebApplicationBean application;
    SessionManagerConnection connection;
    String sessionId;
    DefaultSessionIdentifier sessionIdentifier;
    SessionParent parent;
    String parentSessionId;
    WebApplicationBean owner;
    Cookie cookie;
    HttpServletResponse responseImpl;
    SessionConfiguration sessionConfig;
    int minutes;
    Object sessionObject;
    String childSessionId;

    //
    // Check to see if a session has already been created for this request. If it has, then no
    // need to look it up.
    //

    parent = null;
    parentSessionId = null;
    session = (HttpSessionImpl) this.getRequestContext().getProperty("$SESSION$");
    if (session!=null)
    {
      return(session);
    }

    //
    // No session currently assigned to this request. Get the HttpSession, if there is one, from the
    // session manager and get the session identifier, if there is one.
    //

    application = (WebApplicationBean)this.getRequestContext().getProperty("$APPLICATION$");
    connection = this.getSessionManagerConnection();
    owner = this.getSessionOwner();
    this.parseCookiesIfNeeded();
    sessionId = (String)this.getRequestContext().getProperty("$JSESSIONID$");
    if (sessionId!=null)
    {

      ///////////////
      //
      // There was a session parent id passed in, so get the parent session.
      //
      ///////////////

      try
      {
        // In single sign-on the JSESSIONID names the parent session and is looked up as-is, with
        // no owner prefix. The child for this application is then found through the parent.
        sessionInfo = connection.getSession(sessionId);
      }
      catch(SessionManagerException ex)
      {
        throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_PARENT_LOOKUP, ex.getMessage());
      }
      if (sessionInfo!=null)
      {
        sessionObject = sessionInfo.getSessionObject();
        if (sessionObject!=null)
        {
          if (sessionObject instanceof SessionParent)
          {
            parent = (SessionParent)sessionObject;
          }
          else
          {
            // The id must name a SessionParent. Any other stored object, or none at all, is an
            // illegal state rather than a missing session.
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_INVALID_SESSION_PARENT, sessionObject.getClass().getName());
          }
        }
        else
        {
          throw new LocalizedIllegalStateException(CLASS, MESSAGE_NULL_SESSION_PARENT);
        }
      }

      ///////////////
      //
      // Attempt to retrieve the child session using relative identifier in the parent object
      //
      ///////////////

      if (parent!=null)
      {
        parentSessionId = parent.getIdentifier();
        // A parent with no child for this owner is kept in parent, so creation below adds a new
        // child to the existing group instead of starting a new one.
        childSessionId = parent.getChildSession(owner);
        if (childSessionId!=null)
        {

          ///////////////
          //
          // There was an associated child session for the retrieved parent, so get the session.
          //
          ///////////////

          try
          {
            sessionInfo = connection.getSession(childSessionId);
          }
          catch(SessionManagerException ex)
          {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_LOOKUP, ex.getMessage());
          }
          if (sessionInfo!=null)
          {
            session = (HttpSessionImpl)sessionInfo.getSessionObject();
            session.setSessionInfo(sessionInfo);
          }
        }
      }

      //
      // If there is a session, then get the HttpSession associated with it. Then, verify that the
      // HttpSession is still valid.
      //

      if (session!=null)
      {
        // An invalid child falls through to creation, which reuses the existing parent rather than
        // creating a new one.
        if (session.isValid())
        {

          //
          // The child session is viable and has been retrieved. Set new to false.
          //

          session.setNew(false);

          //
          // Add a cookie which holds the JSESSIONID.
          //

          cookie = new Cookie("JSESSIONID", sessionId);
          cookie.setPath("/");
          responseImpl = (HttpServletResponse)this.getResponseContext().getProperty("$RESPONSE$");
          try
          {
            responseImpl.addCookie(cookie);
            this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
          }
          catch(IllegalStateException ex)
          {

            //
            // If the header was already sent (sometimes the session is created after the output stream
            // has been created and the headers have been sent) then an IllegalStateException is thrown.
            // In that case, record the fact that the JSESSIONID cookie wasn't set.
            //

            this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
          }
        }
      }
    }

    //
    // If a session wasn't found or the retrieved session is not valid, then create one if told to.
    //

    if (session==null||!session.isValid())
    {
      if (create)
      {

        ///////////////
        //
        // Generate a session identifier from the session manager connection.
        //
        ///////////////

        sessionId = connection.createSessionId();
        if (sessionId==null)
        {
          throw new LocalizedIllegalStateException(CLASS, MESSAGE_CREATE_SESSION_ID);
        }

        ///////////////
        //
        // If a valid session wasn't retrieved from the parent object, then create a new parent object
        // and add it to the session manager. Otherwise, just add this new session to the existing parent
        // object and register the object.
        //
        ///////////////

        if (parent==null)
        {

          ///////////////
          //
          // Create a new parent object which relates the sessions created from the clients in this SSO group.
          //
          ///////////////

          parent = new BasicSessionParent();
          // The parent's id is assigned by the session manager here rather than taken from
          // createSessionId. The parent is registered with a max idle time of -1, unlike the child
          // sessions.
          sessionInfo = connection.createSessionInfo(parent);
          sessionInfo.setMaxIdleTime(-1L);

          ///////////////
          //
          // Get the identifier the session manager assigned to the parent session.
          //
          ///////////////

          parentSessionId = sessionInfo.getId();
          // Without an assigned id the parent cannot be set on the cookie or linked to its
          // children, so creation stops here.
          if (parentSessionId==null)
          {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_CREATE_SESSION_ID);
          }
          parent.setIdentifier(parentSessionId);

          // The child is recorded under this owner before the parent is registered, so the stored
          // parent already links to it.
          parent.addChildSession(owner, sessionId);

          ///////////////
          //
          // Register the session by adding it to the session manager.
          //
          ///////////////

          try
          {
            connection.addSession(sessionInfo);
          }
          catch(SessionManagerException ex)
          {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION_PARENT, ex);
          }
        }
        else
        {

          ///////////////
          //
          // Add this session to the list of session identifiers related to the parent object.
          //
          ///////////////

          parent.addChildSession(owner, sessionId);
          try
          {
            // The parent was changed in memory by addChildSession, so it is written back to the
            // session manager under its own id. Otherwise later requests for other members of the
            // group would not see this owner's child.
            connection.updateSession(connection.getSession(parentSessionId), parent);
          }
          catch(SessionManagerException ex)
          {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION_PARENT, ex);
          }
        }

        ///////////////
        //
        // Create the session object. Its identifier is the parent session id, which relates the
        // parent session to its child sessions.
        //
        ///////////////

        session = new HttpSessionImpl(parent.getIdentifier());
        sessionIdentifier = new DefaultSessionIdentifier(owner.getOwnerName(), sessionId);
        session.setSessionIdentifier(sessionIdentifier);

        ///////////////
        //
        // Now create session Info object containing the retrieved session identifier and the new
        // session object and register the object.
        //
        ///////////////

        sessionInfo = connection.createSessionInfo(sessionId, session);
        session.setSessionInfo(sessionInfo);
        sessionInfo.setSessionObject(session);

        ///////////////
        //
        // Get the session timeout value from the web application's deployment descriptor.
        //
        ///////////////

        sessionConfig = application.getDeploymentDescriptor().getSessionConfiguration();
        if (sessionConfig!=null)
        {
          minutes = sessionConfig.getTimeout();
          if (minutes>0)
          {
            session.setWebApplication(application);
            session.setMaxInactiveInterval(minutes*60);          // 60 seconds for each minute.
          }
        }

        ///////////////
        //
        // Add the session to the session manager.
        //
        ///////////////

        try
        {
          connection.addSession(sessionInfo);
        }
        catch(SessionManagerException ex)
        {
          throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION, ex);
        }

        //
        // The session has been created. Cache it in the request context.
        //

        this.getRequestContext().setProperty("$SESSION$", session);
        // In single sign-on the request-scoped JSESSIONID and the cookie both carry the parent id,
        // not the child id. Every application in the group therefore gets the same cookie value
        // and finds its own child through the parent.
        this.getRequestContext().setProperty("$JSESSIONID$", parentSessionId.toString());

        //
        // Add a cookie which holds the JSESSIONID.
        //

        cookie = new Cookie("JSESSIONID", parentSessionId.toString());
        cookie.setPath("/");
        responseImpl = (HttpServletResponse)this.getResponseContext().getProperty("$RESPONSE$");
        try
        {
          responseImpl.addCookie(cookie);
          this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
        }
        catch(IllegalStateException ex)
        {

          //
          // If the header was already sent (sometimes the session is created after the output stream
          // has been created and the headers have been sent) then an IllegalStateException is thrown.
          // In that case, record the fact that the JSESSIONID cookie wasn't set.
          //

          this.getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
        }

        //
        // Fire the session created event.
        //

        session.fireSessionCreated();
      }
      else
      {
        session = null;
      }
    }

    //
    // If we got a session then cache it in the request context.
    //

    if (session != null)
    {
      application.initializeSession(session);
      session.setRequestContext(this.getRequestContext());
      this.getRequestContext().setProperty("$SESSION$", session);
    }

    //
    // Return the session.
    //

    return(session);
  }

  /**
   * Returns the current HttpSession associated with this request or, if there is no current session, creates and returns a new session.
   * @return A HttpSession associated with this request.
   */
  public HttpSession getSession()
  {
    return(getSession(true));
  }

}
