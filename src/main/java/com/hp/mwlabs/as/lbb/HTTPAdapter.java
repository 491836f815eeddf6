/*
 * Forwards a client's HTTP request to an application server connection and copies the server's
 * reply back to the client. processRequest first adds routing headers through addHeaders, then
 * parses Content-Length, sends the request body and streams the reply. processFailure answers
 * failed requests from configured properties, so initialize must have stored m_properties first.
 * Session affinity and QOS are read from an HPLBB cookie or an hplbb URI parameter,
 * Base64-decoded, and parsed for the same "url=" and "qos=" keys that getLBBStateHeader writes.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Adapter;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.ResponseOutputStream;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * Implementation of an <code>Adapter</code> capable of handling
 * communication with a remote target from an HTTP request.
 * @see AbstractAdapter
 * @see com.hp.mw.as.lbb.Adapter
 */

public final class HTTPAdapter
            extends AbstractAdapter
            implements Adapter {

    /**
     * Logger
     */
    private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

    /**
     * Saves the class name.
     */
    private static final String CLASS = HTTPAdapter.class.getName();

    /**
     * Buffer size for reading responses.
     */
    private int m_readBufferSize = 1024;

    /**
     * Suffix used for the adapter MBean.
     */
    private static final String MBEAN_SUFFIX = "http";

    // Names of the properties holding the error page URLs and error texts.
    static final String PROPERTY_DEFAULT_ERROR_URL =
        "defaultErrorURL";

    static final String PROPERTY_DEFAULT_ERROR_TEXT =
        "defaultErrorText";

    static final String PROPERTY_NO_URI_ERROR_URL =
        "failureNoURIURL";

    static final String PROPERTY_NO_URI_ERROR_TEXT =
        "failureNoURIText";

    static final String PROPERTY_NO_CP_FOR_URI_ERROR_URL =
        "failureNoContextPathForURIURL";

    static final String PROPERTY_NO_CP_FOR_URI_ERROR_TEXT =
        "failureNoContextPathForURIText";

    static final String PROPERTY_NO_CONTACT_ERROR_URL =
        "failureCannotContactURL";

    static final String PROPERTY_NO_CONTACT_ERROR_TEXT =
        "failureCannotContactText";

    static final String PROPERTY_INVALID_CONFIG_ERROR_URL =
        "failureInvalidConfigURL";

    static final String PROPERTY_INVALID_CONFIG_ERROR_TEXT =
        "failureInvalidConfigText";

    /**
     * Process a HTTP client request and forward it to a targetted application server
     * instance.
     * @return always true
     * @param con the connection to the target application server
     * @param req a <code>RequestContext</code> instance representing the newly
     * accepted HTTP connection
     * @param res a <code>ResponseContext</code> instance representing the newly
     * accepted HTTP connection
     * @param sessionStateEnabled whether the HPLBB state header is added
     * @param app the target application
     * @param originalQOS the QOS value sent in the HPLBB_QOS header
     * @exception IOException on any IO exception raised outside of sending the
     * request and forwarding the response.  Errors while sending or forwarding
     * are only logged.
     */
    public boolean processRequest(Connection con, RequestContext req, ResponseContext res,
                                 boolean sessionStateEnabled, Application app, int originalQOS)
        throws IOException {

        // The stream is read from the "$REQUEST_INPUT_STREAM$" property; addHeaders casts the same
        // property to HttpRequestInputStream, so the object must be of that subtype.
        RequestInputStream in = (RequestInputStream) req.getProperty("$REQUEST_INPUT_STREAM$");

        int contentLength = 0;

        // The flag is never reassigned, so every normal return is true.
        boolean closeSocket = true;


        // Headers are attached to the connection before sendRequest so that they go out with the
        // forwarded request.
        addHeaders(req, con, sessionStateEnabled, app, originalQOS);

        String contentLengthHeader = in.getHeader("Content-Length");

        try {
            // A missing header leaves the length at 0. A malformed value such as "12a" only logs a
            // warning and also leaves 0.
            if (contentLengthHeader != null)
                contentLength = Integer.parseInt(contentLengthHeader);
        }
        catch (NumberFormatException nfx) {
            m_log.warn("invalidContentLength", contentLengthHeader);
        }

		// An IOException while sending or copying is logged and swallowed, so the caller still
		// gets true and no exception.
		try {
		    con.sendRequest(req, contentLength, in);
            forwardResponse(res, con, m_readBufferSize);
		} catch (IOException ioex) {
             m_log.warn("errorProcessingResponse",
                        ioex.getMessage());

		}
        return closeSocket;
    }


    protected void forwardResponse(ResponseContext res, Connection con,
                                   int readBufferSize) throws IOException {

        ResponseOutputStream out = (ResponseOutputStream) res.getProperty("$RESPONSE_OUTPUT_STREAM$");

        // This is set before the copy so the stream treats its headers as already sent. The reply
        // bytes are then copied in chunks of readBufferSize.
        out.setHeadersWritten(true);
        AbstractAdapter.copyStream(con.getReply(), out, readBufferSize);

    }


    public void processFailure(int errCode, Object errMessage,
                               RequestContext req, ResponseContext res) {
        String message = new String("LBB failure message code is " +
                                    errCode + ".");

        String propUrlName, propTextName;

        // Each status picks a URL/text property pair: 502 means no URI, 503 means the server can't
        // be contacted, 504 means invalid configuration, and 404 means no context path. Any other
        // code, for example 500, uses defaultErrorURL and defaultErrorText.
        switch(errCode) {
            case 502:
                //no URI
                propUrlName = PROPERTY_NO_URI_ERROR_URL;
                propTextName = PROPERTY_NO_URI_ERROR_TEXT;
                break;
            case 503:
                //could not connect
                propUrlName = PROPERTY_NO_CONTACT_ERROR_URL;
                propTextName = PROPERTY_NO_CONTACT_ERROR_TEXT;
                break;
            case 504:
                //invalid configuration
                propUrlName = PROPERTY_INVALID_CONFIG_ERROR_URL;
                propTextName = PROPERTY_INVALID_CONFIG_ERROR_TEXT;
                break;
            case 404:
                propUrlName = PROPERTY_NO_CP_FOR_URI_ERROR_URL;
                propTextName = PROPERTY_NO_CP_FOR_URI_ERROR_TEXT;
                break;
            default:
                propUrlName = PROPERTY_DEFAULT_ERROR_URL;
                propTextName = PROPERTY_DEFAULT_ERROR_TEXT;
        }

        String urlPage = null;

        HttpResponseOutputStream out =
            (HttpResponseOutputStream) res.getProperty("$RESPONSE_OUTPUT_STREAM$");

        // Status and reason phrase are set before any body is written; for 503 the phrase is "LBB
        // failure message code is 503."
        out.setStatusCode(errCode);
        out.setReasonPhrase(message);
        try {
            try {
                urlPage = getErrorPage(propUrlName);
            } catch (Exception ex) {
                // an unreadable page gives way to the text or the reason phrase
                m_log.warn("errorWritingErrorMessageToClient", message, ex.getMessage());
            }
            // Fallback chain: the fetched page is used if it is non-empty. An absent URL property
            // yields "" and falls through to the text property. If the text property is also
            // absent, the reason-phrase message becomes the body.
            if(urlPage == null || urlPage.length() <= 0) {
                urlPage = getErrorText(propTextName);
            }
            if (urlPage == null) {
                urlPage = message;
            }
            out.write(urlPage);
            out.flush();

         } catch (Exception ex) {
            m_log.warn("errorWritingErrorMessageToClient",
                       message, ex.getMessage());
         }
    }


    /**
     * Reads the whole resource at the property's URL, one line at a time. An absent property
     * returns an empty string, not null. Any failure while opening or reading is replaced by a
     * generic Exception naming the property, and the reader is closed in finally.
     */
    protected String getErrorPage(String propName) throws Exception {
        StringBuffer buf = new StringBuffer();
        String line = null;
        Map props = getProperties();
        Object value = props.get(propName);

        if(value != null) {
            BufferedReader in = null;
            try {
                URL url = new URL((String) value);
                URLConnection con = url.openConnection();
                in = new BufferedReader(new
                    InputStreamReader(con.getInputStream()));

                // Line terminators are normalised to CRLF: a page containing "a\nb" becomes
                // "a\r\nb\r\n".
                while( (line = in.readLine()) != null ) {
                    buf.append(line);
                    buf.append("\r\n");
                }

            } catch(Exception ex) {
                throw new Exception("The URL specified for the property named " + propName + " is invalid.");
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return buf.toString();
    }

    /**
     * Returns null when the property is absent; a non-String value would fail the cast.
     */
    protected String getErrorText(String propertyName) throws Exception {
        String returnStr = null;

        Map props = getProperties();
        Object value = props.get(propertyName);

        if(value != null) {
            returnStr = (String) value;
        }

        return returnStr;
    }

    /**
     * Returns the "$URI$" request property as text, or null when it is not set.
     */
    public String getURIPath(RequestContext req) {
        Object value = req.getProperty("$URI$");
        String uri = null;
        if(value != null) {
            uri = value.toString();
        }
        return uri;
    }

    /**
     * No request attributes are supplied by this adapter; every name yields null.
     */
    public Object getAttribute(RequestContext req, String attribName) {
        return null;
    }


     /**
      * Builds the plain state header "url=<target url>;qos=<n>". The QOS comes from the current
      * request's own cookie or URI, so a request without one gives, for example, "url=X;qos=0".
      */
     final String getLBBStateHeader(RequestContext req, URL url) {
        StringBuffer buf = new StringBuffer();
        buf.append("url=");
        buf.append(url.toString());
        buf.append(";qos=");
        buf.append(Integer.toString(getQOS(req)));


        return buf.toString();
    }


    private void addHeaders(RequestContext req, Connection con,
                                boolean includeStateHeader,
                                Application app, int qos) {

        HttpRequestInputStream in = (HttpRequestInputStream) req.getProperty("$REQUEST_INPUT_STREAM$");
        // The socket supplies the local port for SERVER_PORT and, when host resolution is
        // required, the client address.
        Socket sock = (Socket) req.getProperty("$SOCKET$");

        con.addHeader("SERVER_PROTOCOL", in.getProtocol());
        con.addHeader("PATH_INFO", req.getProperty("$URI$").toString());
        con.addHeader("REQUEST_METHOD", req.getProperty("$METHOD$").toString());
        con.addHeader("SERVER_PORT", Integer.toString(sock.getLocalPort()));

        // The HPLBB state header is added only when session state is enabled. HPLBB_CONTEXT_PATH
        // and HPLBB_QOS are always added.
        if (includeStateHeader) {
            con.addHeader("HPLBB", getLBBStateHeader(req, con.getUrl()));
        }


        con.addHeader("HPLBB_CONTEXT_PATH", app.getContextPath());
        con.addHeader("HPLBB_QOS", Integer.toString(qos));


        // getHostName may do a reverse lookup of the client address. The null check then falls
        // back to the numeric address.
        if(app.isRequireHostResolution()) {
            // then set REMOTE_ADDR and REMOTE_HOST

            InetAddress ipAddr = sock.getInetAddress();
            String hostAddr = ipAddr.getHostAddress();
            String hostname = ipAddr.getHostName();
            if(hostname == null) {
                hostname = hostAddr;
            }
            con.addHeader("REMOTE_HOST", hostname);
            con.addHeader("REMOTE_ADDR", hostAddr);
        }
        // copy headers in addition to the mandatory ones
        super.copyRequestHeaders(in, con);
    }


    /**
     * Looks for an "HPLBB=" value in the Cookie headers, then for "hplbb=" in the URI, and decodes
     * its QOS. Any Throwable yields 0: bad Base64 content, a non-numeric QOS, or a missing URI.
     * The error is also printed and logged.
     */
    public int getQOS(RequestContext req)  {

        String searchKey;
        String encodedString = null;
        int result = 0;

        try {
            RequestInputStream in = (RequestInputStream) req.getProperty("$REQUEST_INPUT_STREAM$");

            Enumeration cookieValues = in.getHeaders("Cookie");

            // The scan stops at the first Cookie header that contains HPLBB, even if its decoded
            // value carries no qos key; that case returns 0.
            while(cookieValues.hasMoreElements() &&
                  encodedString == null) {
                String aCookie = (String) cookieValues.nextElement();
                //try uppercase first
               searchKey = new String("HPLBB");
               encodedString = getCookieValue(aCookie, searchKey);
            }
            if (encodedString == null) {
                // try lowercase
                encodedString = getCookieValue(getURIPath(req), "hplbb");
            }
            result = getQOSFromEncodedString(encodedString);
        } catch (Throwable sx) {
            result = 0;
            sx.printStackTrace();
            m_log.warn("errorGettingQOS", sx.toString());
        }

        return result;
    }


    /**
     * Takes everything after the first "qos=" to the end of the decoded text as an integer. For
     * example, "url=X;qos=3" gives 3. If qos is not the last key, as in "qos=3;url=X", the parse
     * throws NumberFormatException, which getQOS turns into 0. A null string, failed decode or
     * missing key gives 0.
     */
    private int getQOSFromEncodedString(String encBase64Str) {
        int resultNum = 0;

        if(encBase64Str != null) {
            byte[] decBytes = BASE64.decode(encBase64Str, false);
            if(decBytes != null) {
                String decodedStr = new String(decBytes);
                // look for string "qos="
                String qosEq = "qos=";
                int qosIndex = decodedStr.indexOf(qosEq);
                if(qosIndex != -1) {
                    String qos = decodedStr.substring(qosIndex + qosEq.length(),
                                                      decodedStr.length());
                    resultNum = new Integer(qos).intValue();
                }
            }
        }
        return resultNum;

    }


    /**
     * No correlation id is derived from the request; the result is always null.
     */
    public String getCorrelationId(RequestContext req) {
        return null;
    }

    public void destroy() {
    	super.destroy();
    }


    /**
     * Extracts a case-sensitive name=value pair from either a Cookie header or a URI. For example,
     * "a=1; HPLBB=abc; b=2" gives "abc", and "/app;hplbb=abc?x=1" gives "abc". Returns null when
     * the name is absent.
     */
    private String getCookieValue(String cookieHeader, String aName) {
        String result = null;
        // the name starts the header or follows a separator, and ends at '='
        int nameIndex = cookieHeader.indexOf(aName + "=");
        // A match at index 0 ends the loop at once. A match preceded by any character other than
        // space, tab, ';', '?' or '&' is skipped, so "xHPLBB=" is not taken for "HPLBB=".
        while (nameIndex > 0 && " \t;?&".indexOf(cookieHeader.charAt(nameIndex - 1)) < 0)
            nameIndex = cookieHeader.indexOf(aName + "=", nameIndex + 1);
        if( nameIndex != -1) {
            int eqPos = nameIndex + aName.length();
            if(cookieHeader.charAt(eqPos) == '=') {
                // the value ends at the next cookie, path parameter or query parameter
                int semiPos = eqPos + 1;
                while (semiPos < cookieHeader.length() && ";?&".indexOf(cookieHeader.charAt(semiPos)) < 0)
                    semiPos++;
                // The value runs from after '=' up to the next ';', '?' or '&', or to the end of
                // the string.
                result = cookieHeader.substring(eqPos + 1, semiPos);
            }
        }
        return result;
    }


    /**
     * Decodes the Base64 value and returns the text between "url=" and the next ';' or the end.
     * For example, "url=X;qos=2" gives "X". Null input, a failed decode or a missing key gives
     * null.
     */
    private String getURL(String encBase64Str) {
        String resultStr = null;

        if(encBase64Str != null) {
            byte[] decBytes = BASE64.decode(encBase64Str, false);
            if(decBytes != null) {
                String decodedStr = new String(decBytes);
                // look for string "url="
                String urlEq = "url=";
                int urlIndex = decodedStr.indexOf(urlEq);
                if(urlIndex != -1) {
                    // then get the next semicolon
                    int semicolonIndex = decodedStr.indexOf(';', urlIndex + urlEq.length());
                    // if not found, then get the rest of the string
                    if(semicolonIndex == -1) {
                        semicolonIndex = decodedStr.length();
                    }
                    resultStr = decodedStr.substring(urlIndex + urlEq.length(),
                                                     semicolonIndex);
                }
            }
        }
        return resultStr;
    }




    /**
     * Unlike getQOS, this keeps scanning Cookie headers until one decodes to a url and falls back
     * to the URI only if none does. Any Throwable gives null.
     */
    public String getSessionAffinityURL(RequestContext req) {
        // this is a session affinity code
        // try to find a cookie header

        String resultURL = null;

        String searchKey;
        String encodedString = null;

        try {
            RequestInputStream in = (RequestInputStream) req.getProperty("$REQUEST_INPUT_STREAM$");
            Enumeration cookieValues = in.getHeaders("Cookie");

            // look for it in the cookie headers
            // until found
            boolean found = false;
            while(cookieValues.hasMoreElements() && !found) {
                String aCookie = (String) cookieValues.nextElement();
                searchKey = null;
                //try uppercase first
                searchKey = new String("HPLBB");
                encodedString = getCookieValue(aCookie, searchKey);
                resultURL = getURL(encodedString);
                found = (resultURL != null);
            }
            // If no session cookie was found then look
            // for session affinity information in the URI
            if (!found) {
                // try lowercase
                encodedString = getCookieValue(getURIPath(req), "hplbb");
                resultURL = getURL(encodedString);
            }
        } catch (Throwable sx) {
            resultURL = null;
            sx.printStackTrace();
            m_log.warn("errorGettingSessionAffinityURL", sx.toString());
        }

        return resultURL;
    }

    /**
     * The buffer size is set first, then the properties that the error-page lookups read are
     * stored, then the adapter MBean is registered.
     */
    public boolean initialize(Map properties, MBeanServer server, String instanceName,
            String serverName, int readBufferSize) throws LBBException
    {
        setReadBufferSize(readBufferSize);

        m_properties = properties;

        // Register the MBeans.
        registerAdapterMBean(server, instanceName, serverName);

        return true;

    }

    public int getReadBufferSize() {
        return m_readBufferSize;
    }

    /**
     * The size is logged and stored without validation. Each later forwardResponse call reads it
     * through processRequest.
     */
    public void setReadBufferSize(int size) {
        m_log.info("HTTPAdapterReadBufferSize", String.valueOf(size));
        m_readBufferSize = size;
    }

    protected String getMBeanSuffix() {
        return MBEAN_SUFFIX;
    }
}
