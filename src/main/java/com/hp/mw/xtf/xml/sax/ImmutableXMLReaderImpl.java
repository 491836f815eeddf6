package com.hp.mw.xtf.xml.sax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A namespace-aware parser over an input that is read once and kept, so that it can be parsed any
 * number of times.
 */
public class ImmutableXMLReaderImpl extends XMLFilterImpl implements ImmutableXMLReader
{
   public static final String CLASS = ImmutableXMLReaderImpl.class.getName();

   /**
    * @param source the input; its character or byte stream is read to the end here
    */
   public ImmutableXMLReaderImpl(InputSource source)
   {
      m_systemId = source.getSystemId();
      m_encoding = source.getEncoding();
      try
      {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         setParent(factory.newSAXParser().getXMLReader());
         if (source.getCharacterStream() != null)
         {
            StringWriter chars = new StringWriter();
            source.getCharacterStream().transferTo(chars);
            m_chars = chars.toString();
         }
         else if (source.getByteStream() != null)
            m_bytes = source.getByteStream().readAllBytes();
      }
      catch (Exception e)
      {
         m_error = e;
      }
   }

   public void parse() throws IOException, SAXException
   {
      if (m_error != null)
         throw new SAXException(m_error);
      InputSource input = new InputSource(m_systemId);
      if (m_chars != null)
         input.setCharacterStream(new StringReader(m_chars));
      else if (m_bytes != null)
         input.setByteStream(new ByteArrayInputStream(m_bytes));
      input.setEncoding(m_encoding);
      super.parse(input);
   }

   /**
    * Parses the bound input; the argument is not read.
    */
   public void parse(InputSource ignored) throws IOException, SAXException
   {
      parse();
   }

   private String m_systemId;
   private String m_encoding;
   private String m_chars;
   private byte[] m_bytes;
   private Exception m_error;
}
