package com.hp.mw.xtf.j2ee.servlet;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.xtf.DefaultTransformable;
import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.XTF;
import com.hp.mw.xtf.XTFFactory;
import com.hp.mw.xtf.logging.DefaultLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet for use with the XTF API.
 * Subclasses should extend this abstract class to set Transformation Attributes and determine the transformation names.
 * The input XML is read from the HttpServletRequest attribute named by the "xmlReqAttrName" init parameter,
 * and the result of the transformation is written to the servlet's output stream.
 * <br>
 * To take advantage of this class, a servlet must extend AbstractXTFServlet, be able to determine its transformation name, and specify its transformation attributes.
 * <br>
 * In as sample usage in the web.xml deployment descriptor file, a usage would be as follows:<br>
 * <servlet>
 * <servlet-name>com.hp.mw.xtf.n2.n2chtml.servlets.Main2WML</servlet-name>
 * <servlet-class>com.hp.mw.xtf.n2.n2chtml.servlets.Main2WML</servlet-class>
 * <init-param> <param-name>logLevel</param-name><param-value>FLOW</param-value></init-param>
 * <init-param> <param-name>xmlReqAttrName</param-name> <param-value>com.hp.mw.test.xtf.input</param-value></init-param>
 * <init-param> <param-name>transformationXMLFile</param-name> <param-value>com/hp/mw/xtf/n2/n2chtml/config/xtf/configuration/n2chtml.trf.xml</param-value></init-param>
 * </servlet>
 * ...
 * <servlet-mapping> <servlet-name>com.hp.mw.xtf.n2.n2chtml.servlets.Main2WML</servlet-name> <url-pattern>*.main2wml</url-pattern></servlet-mapping>.
 */

public abstract class AbstractXTFServlet extends HttpServlet
{
	public static final String INIT_PARAM_XML_REQUEST_ATTRIBUTE_NAME="xmlReqAttrName";/**< The name of the init parameter that specifies the name of the HttpServletRequest attribute that contains the input XML */
	public static final String INIT_PARAM_TRANSFORMATION_XML_FILE="transformationXMLFile";/**< The name of the init parameter that specifies the transformation file to use */
	public static final String INIT_PARAM_LOGLEVEL="logLevel";/**< The name of the init parameter that specifies the log level for the xtf transformation operations */
	protected String m_xmlReqAttrName="";/**< the attribute name in the request, the value of the is the XML to transform */
	protected String m_transformationXMLFile="";/**< the name of the transformation file to use, the default one */
	protected LogLevel m_logLevel=null;/**< the xtf log level for this servlet */
	protected DefaultLogger m_logger=new DefaultLogger();/**< the logger to give to xtf for this servlet*/



	/**
	 * Initialize the log level, the xmlRequestAttributeName and the transformationXMLFile
	 *
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// super.init must run first so getInitParameter can read the config. The level is resolved
		// before it is handed to the logger.
		super.init(config);
		initLogLevel();
		m_logger.setLevel(m_logLevel);
		// A missing init parameter leaves null here, replacing the "" field defaults.
		m_xmlReqAttrName=super.getInitParameter(INIT_PARAM_XML_REQUEST_ATTRIBUTE_NAME);
		m_transformationXMLFile=super.getInitParameter(INIT_PARAM_TRANSFORMATION_XML_FILE);
	}


	/**
     * We get the init parameter using the key specified by "INIT_PARAM_LOGLEVEL".
     * The default is LOG_LEVEL_INFO.  The string must be:
     * NONE|FLOW|DEBUG|INFO|WARNING|ERROR|CRITICAL or one of the equivalent numbers 0 to 6
     *
     */
	private void initLogLevel()
	{
		// A missing parameter gives INFO. An unknown number, or an unknown name after the parse
		// error is printed, gives FLOW. Names are case-sensitive, so "WARNING" works but "warning"
		// gives FLOW.
		String logLevel=null;
		try {
			logLevel=super.getInitParameter(INIT_PARAM_LOGLEVEL);
			if (logLevel==null)
			{
				m_logLevel=LogConstants.LOG_LEVEL_INFO;
				return;
			}
			int i=Integer.parseInt(logLevel);
			switch(i)
			{
				case 0: m_logLevel=LogConstants.LOG_LEVEL_NONE;      return;
				case 1: m_logLevel=LogConstants.LOG_LEVEL_FLOW;      return;
				case 2: m_logLevel=LogConstants.LOG_LEVEL_DEBUG;     return;
				case 3: m_logLevel=LogConstants.LOG_LEVEL_INFO;      return;
				case 4: m_logLevel=LogConstants.LOG_LEVEL_WARNING;    return;
				case 5: m_logLevel=LogConstants.LOG_LEVEL_ERROR;     return;
				case 6: m_logLevel=LogConstants.LOG_LEVEL_CRITICAL; return;
				default:m_logLevel=LogConstants.LOG_LEVEL_FLOW;      return;
			}
		}
		catch (NumberFormatException e)
		{
			// Preset so that a name matching none of the branches below ends at FLOW.
			m_logLevel=LogConstants.LOG_LEVEL_FLOW;
			if (logLevel.equals("NONE"))
				m_logLevel=LogConstants.LOG_LEVEL_NONE;
			else if (logLevel.equals("FLOW"))
				m_logLevel=LogConstants.LOG_LEVEL_FLOW;
			else if (logLevel.equals("DEBUG"))
				m_logLevel=LogConstants.LOG_LEVEL_DEBUG;
			else if (logLevel.equals("INFO"))
				m_logLevel=LogConstants.LOG_LEVEL_INFO;
			else if (logLevel.equals("WARNING"))
				m_logLevel=LogConstants.LOG_LEVEL_WARNING;
			else if (logLevel.equals("ERROR"))
				m_logLevel=LogConstants.LOG_LEVEL_ERROR;
			else if (logLevel.equals("CRITICAL"))
				m_logLevel=LogConstants.LOG_LEVEL_CRITICAL;
			else
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
	}


	/**
	 * Perform the transformation identified by the transformation name returned by subclass.
	 * The input XML is taken from the request attribute named by the "xmlReqAttrName" init parameter.
	 * <br>
	 * The result is written out as a string to the servlet's output stream.
	 *
	 * @exception javax.servlet.ServletException and IOException
	 *
	 */

	public void service(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException
	{
		// Resolved before the input is read, since subclasses may base the name on request or
		// session state.
		String transformationName=getTransformationName(req);

		XTF xtf = XTFFactory.getInstance(m_transformationXMLFile, m_logger);

		// The attribute must hold a String, otherwise the cast throws ClassCastException. A
		// missing attribute gives a transformable with no value.
		String inputXML=(String)req.getAttribute(m_xmlReqAttrName);
		DefaultTransformable t=new DefaultTransformable(inputXML);

		// Called after the input is wrapped and before transform, so the chain sees this request's
		// attributes.
		setTransformationAttributes(xtf,req,res);

		Transformable trf =  xtf.transform(t,transformationName);
		// An aborted transformation, or one without a string, writes nothing, as XTFTag binds "".
		String out=trf==null ? null : trf.demandString();
		if (out==null) out="";
       	// Encoded in the charset the response advertises, whatever encoding the XML declares.
       	res.getOutputStream().write(out.getBytes(res.getCharacterEncoding()));
	}



	/**
	 * Subclasses should query the HttpServletRequest for any attributes required to transform the XML.
	 * A possible attribute:
	 * <ul>
	 * 	<li>type:the client's type
	 * </ul>
	 */
	protected abstract String getTransformationName(HttpServletRequest req);


	/**
	 * Subclasses must implement a method to add any transformation environment attributes needed for the
	 * transformation, for example the current servlet's response object.
	 * <br>
	 * The abstract class's service method writes the result of the transformation back to the servlet output stream.
	 *
	 */
	protected abstract void setTransformationAttributes(XTF xtf,HttpServletRequest req, HttpServletResponse res);

}
