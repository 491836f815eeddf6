package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Records whether parsing a deployment descriptor met an error; warnings are only logged.
 */
public class JarXMLErrorHandler implements ErrorHandler
{
   public static final String CLASS = JarXMLErrorHandler.class.getName();

   /**
    * @return true if an error or a fatal error was reported
    */
   public boolean encounteredError()
   {
      return m_error;
   }

   public void warning(SAXParseException e)
   {
      m_logger.warn("xmlWarning", e.toString());
   }

   public void error(SAXParseException e)
   {
      m_logger.error("xmlError", e.toString());
      m_error = true;
   }

   public void fatalError(SAXParseException e) throws SAXParseException
   {
      m_logger.error("xmlError", e.toString());
      m_error = true;
      throw e;
   }

   private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private boolean m_error;
}
