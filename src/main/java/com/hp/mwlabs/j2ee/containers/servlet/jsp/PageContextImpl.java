/*
 * Holds the per-request state a JSP page works against: the servlet with its config and context,
 * the request and response, an optional HTTP session, the error page URL and a page-scoped
 * attribute map. initialize must run before any other call, and release drops every reference so
 * the same instance can be initialized again. The JspWriterImpl is kept across these cycles, and
 * only its response is swapped. Attribute calls dispatch by scope to the page map, request,
 * session or servlet context. The current writer is m_out; pushBody and popBody stack nested
 * BodyContent writers on top of it, and forward unwinds that stack.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.servlet.BasicAttributes;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.BodyContentImpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
  * Implementation of PageContext.
  */
public final class PageContextImpl extends PageContext {

    /**
     * CLASS is the first argument of every localized exception thrown here.
     */
    public static final String CLASS = PageContextImpl.class.getName();

    //external messages
    private static final String MESSAGE_REQUEST_NOT_HTTP = "requestNotHTTP";
    private static final String MESSAGE_INVALID_SCOPE = "invalidScope";
    private static final String MESSAGE_NO_SESSION = "noSession";

    //instance variables
    private Servlet m_servlet = null;
    private ServletConfig m_config = null;
    private ServletContext m_context = null;
    private ServletRequest m_request = null;
    private ServletResponse m_response = null;
    private String m_errorPageURL = null;
    private HttpSession m_session = null;
    /**
     * Created once per instance and reused by every initialize; release only detaches its
     * response.
     */
    private JspWriterImpl m_writer = new JspWriterImpl();
    /**
     * Writer the page currently writes to: m_writer after initialize, or the innermost
     * BodyContentImpl while bodies are pushed.
     */
    private JspWriter m_out = null;
    /**
     * Page-scope attributes, created by the first setAttribute; while null the page scope is
     * treated as empty.
     */
    private BasicAttributes m_attributes = null;
    /**
     * Writers saved by pushBody, with the nearest enclosing writer on top; created lazily.
     */
    private Stack m_bodies = null;

    public PageContextImpl() {}

    /**
     * Must be called before any other method. The servlet must not be null, because its config and
     * context are read immediately. When needsSession is true, a non-HTTP request fails with
     * requestNotHTTP, and getSession() creates a session if none exists. When it is false,
     * m_session stays null and every session-scope call fails with noSession.
     */
    final public void initialize(Servlet servlet, ServletRequest request,
                                     ServletResponse response, String errorPageURL,
                                     boolean needsSession, int bufferSize,
                                     boolean autoFlush) {

        m_servlet = servlet;
        m_config = m_servlet.getServletConfig();
        m_context = m_config.getServletContext();
        m_request = request;
        m_response = response;
        m_errorPageURL = errorPageURL;

        if (needsSession) {
            if (request instanceof HttpServletRequest) {
                m_session = ((HttpServletRequest)m_request).getSession();
            } else {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_REQUEST_NOT_HTTP);
            }
        }

        // Configures the reused writer for this request's response and makes it the current
        // output.
        m_writer.setBufferSize(bufferSize);
        m_writer.setAutoFlush(autoFlush);
        m_writer.setResponse(response);
        m_out = m_writer;
    }

    final public Object getPage() {
        return m_servlet;
    }

    final public ServletRequest getRequest() {
        return m_request;
    }

    final public ServletResponse getResponse() {
        return m_response;
    }

    final public ServletConfig getServletConfig() {
        return m_config;
    }

    final public ServletContext getServletContext() {
        return m_context;
    }

    final public HttpSession getSession() {
        return m_session;
    }

    final public JspWriter getOut() {
        return m_out;
    }

    /**
     * Returns the exception that handlePageException stored in the request, or null when that
     * attribute is absent or holds something other than an Exception.
     */
    final public Exception getException() {
        Exception result = null;
        Object value = m_request.getAttribute("javax.servlet.jsp.jspException");
        if (value instanceof Exception) {
            result = (Exception)value;
        }
        return result;
    }

    /**
     * The lock guards only the lazy creation of the map; the store itself runs outside it.
     */
    final public void setAttribute(String name, Object value) {
        synchronized(this) {
            if (m_attributes == null) {
                m_attributes = new BasicAttributes();
            }
        }
        m_attributes.setAttribute(name, value);
    }

    /**
     * Page scope only; returns null both for an unset name and when no page attribute was ever
     * set.
     */
    final public Object getAttribute(String name) {
        return ((m_attributes != null) ?
            m_attributes.getAttribute(name) :
            null
        );
    }

    final public Enumeration getAttributeNames() {
        return ((m_attributes != null) ?
            m_attributes.getAttributeNames() :
            BasicAttributes.getEmptyEnumeration()
        );
    }

    final public void removeAttribute(String name) {
        if (m_attributes != null) {
            m_attributes.removeAttribute(name);
        }
    }

    /**
     * An unknown scope value fails with invalidScope, carrying the number. SESSION_SCOPE fails
     * with noSession when initialize ran without a session. The next three scoped methods follow
     * the same rules.
     */
    final public void setAttribute(String name, Object value, int scope) {
        switch (scope) {
            case PAGE_SCOPE:{
                setAttribute(name, value);
            } break;
            case REQUEST_SCOPE:{
                m_request.setAttribute(name, value);
            } break;
            case SESSION_SCOPE:{
                if (m_session != null) {
                    m_session.setAttribute(name, value);
                } else {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_SESSION);
                }
            } break;
            case APPLICATION_SCOPE:{
                m_context.setAttribute(name, value);
            } break;
            default:{
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
            }
        }
    }

    /**
     * A name missing from the chosen scope yields null rather than an error.
     */
    final public Object getAttribute(String name, int scope) {
        Object result = null;
        switch (scope) {
            case PAGE_SCOPE:{
                result = getAttribute(name);
            } break;
            case REQUEST_SCOPE:{
                result = m_request.getAttribute(name);
            } break;
            case SESSION_SCOPE:{
                if (m_session != null) {
                    result = m_session.getAttribute(name);
                } else {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_SESSION);
                }
            } break;
            case APPLICATION_SCOPE:{
                result = m_context.getAttribute(name);
            } break;
            default:{
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
            }
        }
        return result;
    }

    final public void removeAttribute(String name, int scope) {
        switch (scope) {
            case PAGE_SCOPE:{
                removeAttribute(name);
            } break;
            case REQUEST_SCOPE:{
                m_request.removeAttribute(name);
            } break;
            case SESSION_SCOPE:{
                if (m_session != null) {
                    m_session.removeAttribute(name);
                } else {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_SESSION);
                }
            } break;
            case APPLICATION_SCOPE:{
                m_context.removeAttribute(name);
            } break;
            default:{
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
            }
        }
    }

    /**
     * Checks page, request, session and application scope in that order and returns the first that
     * holds a non-null value, or 0 when none does. For example, a name set in both request and
     * application scope reports REQUEST_SCOPE. A missing session is skipped rather than treated as
     * an error.
     */
    final public int getAttributesScope(String name) {
        int result = 0;
        if (getAttribute(name) != null) {
            result = PAGE_SCOPE;
        } else if (m_request.getAttribute(name) != null) {
            result = REQUEST_SCOPE;
        } else if (m_session != null && m_session.getAttribute(name) != null) {
            result = SESSION_SCOPE;
        }
        // Application scope is consulted only when the earlier scopes found nothing.
        if ((result == 0) &&
            (m_context.getAttribute(name) != null)
        ) {
            result = APPLICATION_SCOPE;
        }
        return result;
    }

    final public Enumeration getAttributeNamesInScope(int scope) {
        Enumeration result;
        switch (scope) {
            case PAGE_SCOPE:{
                result = getAttributeNames();
            } break;
            case REQUEST_SCOPE:{
                result = m_request.getAttributeNames();
            } break;
            case SESSION_SCOPE:{
                if (m_session != null) {
                    result = m_session.getAttributeNames();
                } else {
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_SESSION);
                }
            } break;
            case APPLICATION_SCOPE:{
                result = m_context.getAttributeNames();
            } break;
            default:{
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
            }
        }
        return result;
    }

    /**
     * Same search order as getAttributesScope, but returns the value itself. Any Throwable from
     * the session lookup is ignored, and the search goes on to application scope.
     */
    final public Object findAttribute(String name) {
        Object result = getAttribute(name);
        if (result == null) {
            result = m_request.getAttribute(name);
            if (result == null) {
                if (m_session != null) {
                    try{
                        result = m_session.getAttribute(name);
                    } catch (Throwable t) {
                    }
                }
                if (result == null) {
                    result = m_context.getAttribute(name);
                }
            }
        }
        return result;
    }

    /**
     * Discards all buffered output before dispatching. The current writer is cleared first; then
     * each saved writer is popped and cleared until the stack is empty, which leaves m_out at the
     * page's base writer.
     */
    final public void forward(String relativeUrlPath)
        throws ServletException, IOException {
        m_out.clear();
        if (m_bodies != null) {
            while (m_bodies.size() > 0) {
                m_out = (JspWriter)m_bodies.pop();
                m_out.clear();
            }
        }
        m_request.getRequestDispatcher(relativeUrlPath).
            forward(m_request, m_response);
    }

    /**
     * Flushes the page's buffered output first, so it reaches the response ahead of the included
     * resource's output.
     */
    final public void include(String relativeUrlPath)
        throws ServletException, IOException {
        m_out.flush();
        try {
            m_request.getRequestDispatcher(relativeUrlPath).
                include(m_request, m_response);
        } catch(ServletException e) {
            throw e;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * A Throwable that is not an Exception, such as an Error, is replaced by a new Exception that
     * carries only its message.
     */
    final public void handlePageException(Throwable t) throws ServletException,
                                                              IOException {
        if (t instanceof Exception) {
            handlePageException((Exception)t);
        } else {
            handlePageException(new Exception(t.getMessage()));
        }
    }

    /**
     * Only the first exception is recorded, so a later failure does not replace the one the error
     * page reads through getException. With an error page, the request is forwarded there; if that
     * forward throws, the error page is included instead. Without one, a ServletException or
     * IOException is rethrown as is, and anything else is wrapped in a ServletException.
     */
    final public void handlePageException(Exception e) throws ServletException,
                                                              IOException {
        if (m_request.getAttribute("javax.servlet.jsp.jspException") == null) {
            m_request.setAttribute("javax.servlet.jsp.jspException", e);
        }
        if (m_errorPageURL != null) {
            try {
                forward(m_errorPageURL);
            } catch (Exception innerE) {
                m_request.getRequestDispatcher(m_errorPageURL).
                    include(m_request, m_response);
            }
        } else {
            // no error page, rethrow the exception
            e.printStackTrace();
            if (e instanceof ServletException) {
                throw (ServletException)e;
            } else if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw new ServletException(e);
            }
        }
    }

    /**
     * Saves the current writer and replaces it with a BodyContentImpl that encloses it, so page
     * output from then on goes into the returned body. Each call must be matched by a popBody.
     */
    final public BodyContent pushBody() {
        synchronized(this) {
            if (m_bodies == null) {
                m_bodies = new Stack();
            }
        }
        m_bodies.push(m_out);
        m_out = new BodyContentImpl(m_out);
        return (BodyContent)m_out;
    }

    /**
     * Restores the writer saved by the matching pushBody. With nothing pushed, Stack.pop throws
     * EmptyStackException.
     */
    final public JspWriter popBody() {
        synchronized(this) {
            if (m_bodies == null) {
                m_bodies = new Stack();
            }
        }
        m_out = (JspWriter)m_bodies.pop();
        return m_out;
    }

    /**
     * Clears every per-request reference. The current writer is closed, and any IOException from
     * that close is ignored. Page attributes and any bodies still on the stack are discarded.
     */
    final public void release() {
        m_servlet = null;
        m_config = null;
        m_context = null;
        m_request = null;
        m_response = null;
        m_errorPageURL = null;
        m_session = null;
        try { m_out.close(); } catch (IOException e) {}
        m_out = null;
        m_writer.setResponse(null);
        if (m_attributes != null) {
            m_attributes.removeAllAttributes();
            m_attributes = null;
        }
        if (m_bodies != null) {
            m_bodies.clear();
            m_bodies = null;
        }
    }

    /**
     * Reports only the class name, not any per-request state.
     */
    public String toString(){
      return getClass().getName();
    }
}
