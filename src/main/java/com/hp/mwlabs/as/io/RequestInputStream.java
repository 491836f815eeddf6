package com.hp.mwlabs.as.io;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * The bytes of a request: its headers, already read, and its body, read through this stream.
 */
public abstract class RequestInputStream extends InputStream
{
   public static final String CLASS = RequestInputStream.class.getName();

   /**
    * @param name the name of a header, in any case
    * @return the first value of the header, or null if the request has none
    */
   public abstract String getHeader(String name);

   /**
    * @param name the name of a header, in any case
    * @return the values of the header as Strings; empty if the request has none
    */
   public abstract Enumeration getHeaders(String name);
}
