package com.hp.mw.xtf.j2ee.servlet;

import com.hp.mw.xtf.XTF;
import com.hp.mw.xtf.j2ee.clientclassification.ClientClassification;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet for use with the XTF API.
 * This servlet extends AbstractXTFServlet and implements the getTransformationName from that class.
 * The transformation name is the device name returned by ClientClassification for the request's
 * User-Agent or Accept header.
 * The service method writes the result of the transformation back to the servlet output stream.
 */

public class XTFServlet extends AbstractXTFServlet
{
	public static final String HTTP_SERVLET_RESPONSE_TRANSFORMATION_ATTRIBUTE="HttpServletResponse";/**< the attribute name that should be used for the current response object */
	public static final String DOC_TYPE_TRANSFORMATION_ATTRIBUTE="docType";/**< the attribute name that should be used for the client's document type */
	public static final String DEVICE_NAME_KEY="com.hp.mw.xtf.j2ee.servlet.deviceName";/**< the attribute name that should be used for the current client's device name */
	public static final String INIT_PARAM_USER_AGENT_URL="userAgentURL";/**< the URL to the user agent file for ClientClassification */
	public static final String INIT_PARAM_ACCEPT_URL="acceptURL";/**< the URL to the accept file for ClientClassification */

	/**
	 * Loaded when each servlet instance is constructed. A missing bundle throws
	 * MissingResourceException at that point.
	 */
	ResourceBundle m_rb=ResourceBundle.getBundle("com.hp.mw.xtf.j2ee.servlet.XTFServletI18N");/**< internationalized text resources */
	protected String m_userAgentURL="";/**< the URL to the user agent file for ClientClassification */
	protected String m_acceptURL="";/**< the URL to the Accept file for ClientClassification */
	protected com.hp.mw.xtf.j2ee.clientclassification.ClientClassification m_clientClassifier=new ClientClassification();/**< the object used to determine the client's device name from the request attributes */




	/**
	 * Initializes the URLs of the user agent and Accept files for ClientClassification,
	 * after the superclass initialization.
	 *
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		// A missing parameter passes null as the URL to ClientClassification.
		m_userAgentURL=super.getInitParameter(INIT_PARAM_USER_AGENT_URL);
		m_acceptURL=super.getInitParameter(INIT_PARAM_ACCEPT_URL);
	}


	/**
	 * Get the transformation name.  In the HttpServletRequested, we query for the device name as follows:<br>
	 * <ul>
	 * 	<li>If the device name can be determined from the user agent, accept header, then the session attribute DEVICE_NAME_KEY is set.
	 * 	<li>(Subsequent requests in the client's session will extract the device name from the session identified by DEVICE_NAME_KEY
	 * 	<li>the device name s used as the name of the transformation to perform
	 * </ul>
	 */
	protected String getTransformationName(HttpServletRequest req)
	{
		String deviceName=null;

		// getSession() creates a session when none exists, so every request ends up with one.
		HttpSession session=req.getSession();
		deviceName= (String)session.getAttribute(DEVICE_NAME_KEY);
		// Classification runs only while the session has no name. Once a name is cached, later
		// header changes in that session do not change the transformation.
		if (deviceName==null)
		{
			Object[] args={this};
			System.out.println(MessageFormat.format(m_rb.getString("notFoundDeviceNameInSession"), args));

			// The Accept header is consulted only when the User-Agent lookup returns null. An
			// empty result from User-Agent is kept and is not cached.
			deviceName= m_clientClassifier.getDeviceNameForUserAgent(req.getHeader("User-Agent"),m_userAgentURL);
			if (deviceName==null)
			{
					deviceName=m_clientClassifier.getDeviceNameForAccept(req.getHeader("Accept"), m_acceptURL);
			}
			// A null or empty name is not stored, so the lookup repeats on the next request.
			if (deviceName!=null&& !deviceName.equals(""))  session.setAttribute(DEVICE_NAME_KEY, deviceName);
		}
		return deviceName;
	}

	/**
	 * Set the current response as an attribute and add the document type.
	 *
	 */
    protected void setTransformationAttributes(XTF xtf, HttpServletRequest req, HttpServletResponse res)
    {
    	xtf.setTransformationAttribute(HTTP_SERVLET_RESPONSE_TRANSFORMATION_ATTRIBUTE, res);
   	    // The document type comes from a request attribute and is null when that attribute is
   	    // absent.
   	    xtf.setTransformationAttribute(DOC_TYPE_TRANSFORMATION_ATTRIBUTE, req.getAttribute(DOC_TYPE_TRANSFORMATION_ATTRIBUTE));
    }
}
