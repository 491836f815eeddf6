package com.hp.mw.xtf.xml.sax;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An XML reader bound to one input: every parse, with or without an input source, reads that same
 * input again.
 */
public interface ImmutableXMLReader extends XMLReader
{
   /**
    * Sends the events of the bound input to the handlers that are set.
    */
   public void parse() throws IOException, SAXException;
}
