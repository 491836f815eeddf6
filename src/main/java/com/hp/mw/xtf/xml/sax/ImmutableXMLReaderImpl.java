package com.hp.mw.xtf.xml.sax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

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
            m_chars = read(source.getCharacterStream());
         else if (source.getByteStream() != null)
            m_bytes = read(source.getByteStream());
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

   private static String read(Reader reader) throws IOException
   {
      CharArrayWriter out = new CharArrayWriter();
      char[] buffer = new char[4096];
      for (int count; (count = reader.read(buffer)) > -1;)
         out.write(buffer, 0, count);
      return out.toString();
   }

   private static byte[] read(InputStream in) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count; (count = in.read(buffer)) > -1;)
         out.write(buffer, 0, count);
      return out.toByteArray();
   }

   private String m_systemId;
   private String m_encoding;
   private String m_chars;
   private byte[] m_bytes;
   private Exception m_error;
}
