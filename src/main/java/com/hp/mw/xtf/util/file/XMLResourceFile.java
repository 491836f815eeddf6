package com.hp.mw.xtf.util.file;

import com.hp.mw.xtf.util.xml.DOMUtils;

import org.w3c.dom.Document;

public class XMLResourceFile extends TextResourceFile {

    public static String XML_DECLARATION_START = "<?";
    public static String XML_DECLARATION_END = "?>";
    public static String XML_DECLARATION_ENCODING = "encoding";

    protected DOMUtils m_domUtils = new DOMUtils();

    protected Document m_doc = null;

    public XMLResourceFile(String urlString) {
        super(urlString);
    }

    public Document getDocument() {

        // The first call always parses, because isModified() starts true. After that, the cached
        // Document is returned until the timestamp grows.
        if(!isModified()) { return m_doc; }

        m_doc = m_domUtils.XMLStringToDoc(getFile());

        return m_doc;
    }

    public String getFile() {
      String encoding = null;
      // First pass uses the platform default encoding, just to find the encoding declared in the
      // XML declaration.
      String xmlContent = super.getFile();
      if (xmlContent == null) return null;

      //Determine the character encoding and reget the file using the
      //determined encoding type
      encoding = getXMLEncoding(xmlContent);

      if(encoding == null) {
          return xmlContent;
      }

      //If the encoding type is the same as the default
      //the xml file content is back okay
      if(encoding.equals(DEFAULT_FILE_ENCODING)) { return xmlContent; }

      // Re-read with the declared encoding. For encoding='ISO-8859-1' under a UTF-8 default, the
      // file is read twice.
      return super.getFile(encoding);
    }

    String getXMLEncoding(String inString) {
        int startIndex = inString.indexOf(XML_DECLARATION_START);

        //no xml declaration found
        if(startIndex < 0) { return null; }

	    // This takes the first "<?" and the first "?>", so a processing instruction before the XML
	    // declaration would be searched instead.
	    int endIndex = inString.indexOf(XML_DECLARATION_END);
	    if (endIndex < 0) { return null; }


        String xmlDec = inString.substring(startIndex,
                                           endIndex + XML_DECLARATION_END.length());

        int encodingStringIndex = xmlDec.indexOf(XML_DECLARATION_ENCODING);

        //the xml declaration has no "encoding=..." string
        if(encodingStringIndex < 0) { return null; }

        int xmlDecLength = xmlDec.length();
        char encodingStartQuoteChar = '"';

        //Get the start of the quoted encoding string.  If it starts with ' then
        //it must end with an '.  If it starts with ", then it must end with a "
        int encodingStartQuoteIndex = -1;

        // The search starts at "encoding", and the first quote found sets the closing quote.
        // encoding="UTF-8" gives UTF-8, and encoding='x' gives x.
        for( int i = encodingStringIndex; i < xmlDecLength; i++) {
            encodingStartQuoteChar = xmlDec.charAt(i);
            if((encodingStartQuoteChar == '\'') || (encodingStartQuoteChar == '"')) {
                    encodingStartQuoteIndex = i;
                    break;
            }
        }

        //if no quote char found, then it is a malformed xml declaration
        if( encodingStartQuoteIndex == -1) { return null;}

        int encodingEndQuoteIndex = xmlDec.indexOf(encodingStartQuoteChar,
                                                   encodingStartQuoteIndex+1);

		//if no quote char found, then it is a malformed xml declaration
        if( encodingEndQuoteIndex < 0) { return null;}

        return xmlDec.substring(encodingStartQuoteIndex+1,
                                encodingEndQuoteIndex);
    }

}
