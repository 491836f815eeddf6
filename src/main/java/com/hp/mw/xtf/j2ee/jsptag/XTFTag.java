package com.hp.mw.xtf.j2ee.jsptag;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.xtf.DefaultTransformable;
import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.XTF;
import com.hp.mw.xtf.XTFFactory;
import com.hp.mw.xtf.logging.DefaultLogger;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Transforms an XML string into some other kind of string.
 * <p/>
 * The attributes passed into the tag are the following:
 * <ul>
 * 	<li>inputXML:the XML to transform
 * 	<li>type:the client document type
 * 	<li>transformationName:the transformation to use in the transformation XML file
 * 	<li>transformationXMLFile:the transformation XML file to use
 * 	<li>outputContentVarName:the name of the variable to bind the transformation output to
 * 	<li>HttpServletResponse: the current request's response object, given automatically to the transformations.  This is the object returned by <code>pageContext.getResponse()</code>. See further comments below.
 * </ul>
 * <code>outputContentVarName</code>, <code>inputXML</code>, and <code>transformationName</code> are required.
 * <p/>
 * Here is an example tag usage:
 * <pre>
 * &lt;xtf:transform outputContentVarName="outputContent" transformationName="main2wml" inputXML="&lt;blah attr='value'/&gt;"&gt;
 * </pre>
 * <p/>
 * The <code>HttpServletResponse</code> object is automatically passed to the associated transformations.
 * A custom transformation like  this one that uses this object is available:
 * <pre>
 * public class SendPOSTRedirect extends AbstractTransformation
 * {
 * 	public Transformable doTransform (Transformable t)
 * 	{
 * 	    Transformable t = null;
 * 	    HttpServletResponse res = (HttpServletResponse) transformationEnvironment.getAttribute(&quot;HttpServletResponse&quot;);
 * 	    try
 * 	    {
 * 	     res.sendRedirect(super.getInputParameter(&quot;userAgent&quot;));
 * 	    }
 * 	    catch(IOException e)
 * 	    {
 * 	     System.out.println(&quot;Error: &quot;+e.getMessage());
 * 	     e.printStackTrace();
 * 	     return t;
 * 	    }
 * 	    t.create(new DefaultTransformable(&quot;&quot;));
 * 	    return t;
 * 	}
 * }
 * </pre>
 * This transformation uses the HTTP Redirect response to issue an HTTP Post
 * to a site user agent.
 * The transformation definition file to use this transformation would look something like this:
 * <pre>
 * 	&lt;transformation name="gotoHttpPostURL"&gt;
 * 		&lt;chain&gt;
 * 			&lt;step type="identity" input="cached-XML"/&gt;
 * 			&lt;step sheetName="com.hp.mw.xtf.n2.n2chtml.transformations.xsl.sendRedirect.xsl"/&gt;
 * 			&lt;step type="SendPOSTRedirect"&gt;
 * 				&lt;input name="userAgent" value="..."/&gt;
 * 			&lt;/step&gt;
 * 		&lt;/chain&gt;
 * 	&lt;/transformation&gt;
 * 	&lt;transformationType name="SendPOSTRedirect" className="com.hp." method="doTransform"/&gt;
 * </pre>
 */

public class XTFTag extends TagSupport
{
	/**
	 * These keys match XTFServlet's constants. Transformations read the response and document type
	 * under these names.
	 */
	public static final String HTTP_SERVLET_RESPONSE_TRANSFORMATION_ATTRIBUTE="HttpServletResponse";/**< the attribute name that should be used for the current response object */
	public static final String DOC_TYPE_TRANSFORMATION_ATTRIBUTE="docType";/**< the attribute name that should be used for the client's document type */
	private String m_transformationXMLFile="";/**< the XMLFile to use for the transformations */
	private String m_outputContentVarName="";/**< the name of the variable to put the output into */
	private String m_inputXML="";/**< the string to transforms */
	private String m_transformationName="";/**< the name of the transformatation to use in the trf file to transform the string */
	private String m_type="";/**< the client's type */
	private LogLevel m_logLevel=null;/**< the xtf log level */
	/**
	 * One logger per tag instance. Its level is set from m_logLevel on every doStartTag, so it
	 * gets null when setLogLevel was never called.
	 */
	private DefaultLogger m_logger=new DefaultLogger();/**< the xtf logger */


	/**
	 * Tag definition for XTF.  Looks up XTFFactory singleton.
	 * Given the trf file name, we perform the transformation passed in.
	 * This function does not support buffered body and transformation chaining.
	 *
	 * @return SKIP_BODY
	 */
	public int doStartTag ()throws JspException
	{
		super.doStartTag();
		//get the xtf instance
		m_logger.setLevel(m_logLevel);
		// The transformation file defaults to "" and initVars does not reset it, so a reused tag
		// keeps the last file that was set.
		XTF xtf = XTFFactory.getInstance(m_transformationXMLFile, m_logger);
		//don't worry about the type of data to encapsulate in the transformable object
		//just give the transformable the string to transform
		DefaultTransformable t = new DefaultTransformable(m_inputXML);

		// Set before transform so the transformations in this call see this request's response and
		// type.
		xtf.setTransformationAttribute(HTTP_SERVLET_RESPONSE_TRANSFORMATION_ATTRIBUTE, (HttpServletResponse)super.pageContext.getResponse());
        xtf.setTransformationAttribute(DOC_TYPE_TRANSFORMATION_ATTRIBUTE,m_type);
		//call the transformation.  If null is returned, the output variable is set to the empty string

		Transformable out = xtf.transform(t, m_transformationName);
		// A null result means the transformation was aborted. The variable is still bound to "",
		// so the page always finds a String.
		if (out == null)
		{
			super.pageContext.setAttribute(m_outputContentVarName,"");
			return super.SKIP_BODY;
		}
		//must get the string representation of the output
		String bodyString = out.demandString();
		// demandString can also return null, for example when a reader fails to parse. That case
		// is bound as "" too.
		if (bodyString==null) bodyString="";
		// The two-argument setAttribute binds in page scope.
		super.pageContext.setAttribute(m_outputContentVarName,bodyString);
		return super.SKIP_BODY;
	}


	/**
	 * Continues evaluating the rest of the page.
	 *
	 * @return EVAL_PAGE
	 */
	 public int doEndTag ()throws JspException
	 {
		super.doEndTag();
		return super.EVAL_PAGE;
	 }


	 /**
	  * Resets the output variable name, the input XML, the transformation name and the type.
	  *
	  */
	public void release()
	{
		super.release();
		initVars();
	}


	/**
	 * Only the four per-use attributes are cleared. The transformation file and log level survive
	 * a release.
	 */
	protected void initVars()
	{
		m_outputContentVarName="";
		m_inputXML="";
		m_transformationName="";
		m_type="";
	}

	 /**
	  * This is the name of the variable to bind the output string to.
	  *
	  * @param varName the name of the variable to use
	  */
	public void setOutputContentVarName (String varName)
	{
		m_outputContentVarName=varName;
	}

	public String getOutputContentVarName()
	{
		return m_outputContentVarName;
	}


	public void setInputXML(String inputXML) {
		m_inputXML=inputXML;
	}
	public String getInputXML() {
		return m_inputXML;
	}

	public void setTransformationName(String transformationName) {
		m_transformationName=transformationName;
	}
	public String getTransformationName() {
		return m_transformationName;
	}

	public void setType(String type) {
		m_type=type;
	}
	public String getType() {
		return m_type;
	}

	public void setTransformationXMLFile(String transformationXMLFile) {
		m_transformationXMLFile=transformationXMLFile;
	}
	public String getTransformationXMLFile() {
		return m_transformationXMLFile;
	}


	/**
	 * Set the log level.  The log level must be one of:
	 * NONE|FLOW|DEBUG|INFO|WARNING|ERROR|CRITICAL or one of the equivalent numbers:
	 * 0, 1, 2, 3, 4, 5, 6
	 *
     * @param logLevel the string representation of the log level
	 */
	public void setLogLevel(String logLevel)
	{
		// Values that are not recognised end at FLOW. Numbers outside 0 to 6 map to FLOW, and an
		// unmatched name keeps this preset after the parse error is printed. Names are
		// case-sensitive, so "3" gives INFO but "info" gives FLOW.
		m_logLevel=LogConstants.LOG_LEVEL_FLOW;
		try {
			int i=Integer.parseInt(logLevel);
			switch(i)
			{
				case 0: m_logLevel=LogConstants.LOG_LEVEL_NONE;        break;
				case 1: m_logLevel=LogConstants.LOG_LEVEL_FLOW;        break;
				case 2: m_logLevel=LogConstants.LOG_LEVEL_DEBUG;       break;
				case 3: m_logLevel=LogConstants.LOG_LEVEL_INFO;        break;
				case 4: m_logLevel=LogConstants.LOG_LEVEL_WARNING;     break;
				case 5: m_logLevel=LogConstants.LOG_LEVEL_ERROR;       break;
				case 6: m_logLevel=LogConstants.LOG_LEVEL_CRITICAL;    break;
				default:m_logLevel=LogConstants.LOG_LEVEL_FLOW;        break;
			}
		}
		catch (NumberFormatException e)
		{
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

    public String getLogLevel()
	{
		return m_logLevel == null ? null : m_logLevel.toString();
	}

}
