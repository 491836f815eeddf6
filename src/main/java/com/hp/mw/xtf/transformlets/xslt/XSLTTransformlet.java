package com.hp.mw.xtf.transformlets.xslt;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.TransformationContext;
import com.hp.mw.xtf.Transformlet;
import com.hp.mw.xtf.logging.Logger;
import com.hp.mw.xtf.util.file.XMLResourceFile;
import com.hp.mw.xtf.xml.NodeHandler;

import org.w3c.dom.Node;

/**
 * Runs the XSL steps: the step's <code>sheetName</code> input names a stylesheet of the
 * configuration that the setup element's <code>xsl-stylesheets</code> attribute locates. This
 * transformlet applies it with {@link XalanXSLTProcessor}; subclasses apply it otherwise.
 */
public class XSLTTransformlet implements Transformlet
{
   public static final String CLASS = XSLTTransformlet.class.getName();
   public static final String SHEET_NAME = "sheetName";

   protected Logger m_logger;
   protected String m_xslStylesheets;
   protected XMLResourceFile m_XSLTResourceFile;
   protected XSLTStyleSheetsDocHandler m_XSLDocHandler;

   public void init(Node setupNode, Logger logger)
   {
      m_logger = logger;
      m_xslStylesheets = new NodeHandler(setupNode).getValueOfNamedAttribute("xsl-stylesheets");
      m_XSLTResourceFile = new XMLResourceFile(m_xslStylesheets);
      m_XSLDocHandler = new XSLTStyleSheetsDocHandler(m_XSLTResourceFile.getDocument());
   }

   public Transformable transform(Transformable t, TransformationContext context)
   {
      String uri = m_XSLDocHandler.getStyleSheetURI(context.getInputParameter(SHEET_NAME));
      if (uri == null)
      {
         m_logger.log(LogConstants.LOG_LEVEL_ERROR, ResourceManager.formatString(CLASS, "unknownSheet", "unknownSheet", context.getInputParameter(SHEET_NAME), m_xslStylesheets));
         return null;
      }
      return transform(t, uri);
   }

   /**
    * @param t the document to transform
    * @param xslStylesheetURI the stylesheet
    * @return the output, or null on failure
    */
   protected Transformable transform(Transformable t, String xslStylesheetURI)
   {
      return m_processor.processXSLT(t, xslStylesheetURI);
   }

   public void destroy()
   {
   }

   private XSLTProcessor m_processor = new XalanXSLTProcessor();
}
