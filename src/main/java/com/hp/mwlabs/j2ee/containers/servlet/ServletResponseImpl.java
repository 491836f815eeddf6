/*
 * Adapts a container request and response context pair to the servlet response API, keeping
 * per-response state as named properties in the ResponseContext rather than in fields. The raw
 * ResponseOutputStream is read from the "$RESPONSE_OUTPUT_STREAM$" property. getOutputStream or
 * getWriter wraps it once and caches the wrapper under "$SERVLET_OUTPUT_STREAM$" or "$WRITER$",
 * and whichever is cached first bars the other. The header-changing setters act only when the
 * request's "$FORWARD$" flag is true and the headers have not yet been written. Locale changes
 * look up a charset in a map supplied through setLocaleEncodingMappings, which must be set before
 * setLocale is given a non-null locale.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 *
 * This is the servlet API implementation's response implementation class.
 * 
 ***/
public class ServletResponseImpl implements ServletResponse
{
    public static final String       CLASS = ServletResponseImpl.class.getName();

    /**
     * Message keys passed with CLASS to the localized exceptions; each names a message rather than
     * holding its text.
     */
    private static final String      MESSAGE_BODY_ALREADY_WRITTEN = "bodyAlreadyWritten";
    private static final String      MESSAGE_NO_RESET             = "noReset";
    private static final String      MESSAGE_ALREADY_WRITER       = "alreadyWriter";
    private static final String      MESSAGE_ALREADY_STREAM       = "alreadyStream";
    private static final String      MESSAGE_BAD_ENCODING         = "badEncoding";


    /**
     * Both contexts are held for the life of this object; the request context is read only for the
     * "$FORWARD$" flag.
     */
    private RequestContext  m_requestContext = null;
    private ResponseContext m_responseContext = null;

    /**
     * Keys are "language_country" or "language_" strings mapped to LocaleEncodingMapping values;
     * the field stays null until setLocaleEncodingMappings is called.
     */
    private HashMap         m_localeEncodingMappings = null;


    /**
     * Creates a new <code>ServletResponseImpl</code> instance.
     *      
     */
    public ServletResponseImpl( RequestContext req, ResponseContext res )
    {
        m_requestContext = req;
        m_responseContext = res;

        // Registers this object in the response context so that code holding only the context can
        // reach the servlet response.
        m_responseContext.setProperty( "$RESPONSE$", this );
    }

    protected final RequestContext getRequestContext()
    {
        return m_requestContext;
    }

    protected final ResponseContext getResponseContext()
    {
        return m_responseContext;
    }

    /*-----------------------------------------------------------------------*/
    /*  Required By Servlet Response                                         */
    /*-----------------------------------------------------------------------*/

    public void setBufferSize( int bufferSize )
    {
        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );


        // The raw stream reports that the buffer can no longer be resized with an IOException,
        // which is turned into the IllegalStateException the servlet API expects, keyed as "body
        // already written".
        try
        {
            rawOutputStream.setBufferSize( bufferSize );
        }
        catch( IOException ioex )
        {
            throw new LocalizedIllegalStateException( CLASS, MESSAGE_BODY_ALREADY_WRITTEN );
        }
    }

    public int getBufferSize()
    {
        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

        return rawOutputStream.getBufferSize();
    }

    public boolean isCommitted()
    {
        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

        // The response counts as committed exactly when the raw stream has written its headers.
        return rawOutputStream.areHeadersWritten();
    }

    public void reset()
    {
        try
        {

            // Precedence is writer, then servlet output stream, then raw stream, because only one
            // of the first two can exist and the raw stream is reset directly only when neither
            // wrapper has been handed out. An IOException from any of them becomes an
            // IllegalStateException.
            if ( m_responseContext.hasProperty( "$WRITER$" ) )
            {
                ( (ServletPrintWriter)m_responseContext.getProperty( "$WRITER$" ) ).reset();
            }
            else
            {
                if ( m_responseContext.hasProperty( "$SERVLET_OUTPUT_STREAM$" ) )
                {
                    ( (ServletOutputStreamImpl)m_responseContext.getProperty( "$SERVLET_OUTPUT_STREAM$" ) ).reset();
                }
                else
                {
                    ( (ResponseOutputStream)
                        m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" ) ).reset();
                }
            }
        }
        catch( IOException ioex )
        {
            throw new LocalizedIllegalStateException( CLASS, MESSAGE_NO_RESET );
        }
    }

    public void resetBuffer()
    {
        try
        {

            // Same precedence as reset, but only the buffered body is discarded; a failure is
            // reported with the same "noReset" key.
            if ( m_responseContext.hasProperty( "$WRITER$" ) )
            {
                ( (ServletPrintWriter)m_responseContext.getProperty( "$WRITER$" ) ).resetBuffer();
            }
            else
            {
                if ( m_responseContext.hasProperty( "$SERVLET_OUTPUT_STREAM$" ) )
                {
                    ( (ServletOutputStreamImpl)m_responseContext.getProperty( "$SERVLET_OUTPUT_STREAM$" ) ).resetBuffer();
                }
                else
                {
                    ( (ResponseOutputStream)
                        m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" ) ).resetBuffer();
                }
            }
        }
        catch( IOException ioex )
        {
            throw new LocalizedIllegalStateException( CLASS, MESSAGE_NO_RESET );
        }
    }

    public void flushBuffer()
        throws IOException
    {
        if ( m_responseContext.hasProperty( "$WRITER$" ) )
        {
            ( (ServletPrintWriter)m_responseContext.getProperty( "$WRITER$" ) ).flush();
        }
        else
        {
            if ( m_responseContext.hasProperty( "$SERVLET_OUTPUT_STREAM$" ) )
            {
                ServletOutputStreamImpl outputStream
                    = (ServletOutputStreamImpl)m_responseContext.getProperty( "$SERVLET_OUTPUT_STREAM$" );

                // A servlet output stream that has already been closed is skipped rather than
                // flushed, so flushBuffer after close does not fail.
                if ( !outputStream.isClosed() )
                {
                    outputStream.flush();
                }
            }
            else
            {
                ( (ResponseOutputStream)
                    m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" ) ).flush();
            }
        }
    }

    protected String getCharacterEncoding( Locale locale )
    {
        String encoding = null;
        // A null locale yields null, which callers treat as "no mapping". Example: a
        // French-in-Canada locale is looked up first as "fr_CA" and then as "fr_", while a locale
        // with no country is looked up as "en_" twice.
        if ( locale != null )
        {
            // Look up language_country first, then fall back to language_
            LocaleEncodingMapping mapping
                = (LocaleEncodingMapping)m_localeEncodingMappings.get( locale.getLanguage() +
                    "_" +
                    locale.getCountry() );

            if ( mapping == null )
            {
                mapping = (LocaleEncodingMapping)m_localeEncodingMappings.get( locale.getLanguage() +
                    "_" );
            }

            if ( mapping != null )
            {
                encoding = mapping.getEncoding();
            }
        }
        return encoding;
    }

    public String getCharacterEncoding()
    {
        // return the encoding currently used
        // by the getWriter() method

        String encoding
            = (String)m_responseContext.getProperty( "$CHARACTER_ENCODING$" );

        // Null only when neither setLocale nor setContentType has stored a charset.
        if ( encoding == null )
        {
            // return default encoding as mandated
            // by the spec
            encoding = "ISO-8859-1"; // NOI18N
        }

        return encoding;
    }


    public void setLocale( Locale locale )
    {
        // Precondition: the request context holds a Boolean under "$FORWARD$". A false value makes
        // this call do nothing at all, not even record the locale.
        if ( !( (Boolean)getRequestContext().getProperty( "$FORWARD$" ) ).booleanValue() )
        {
            // Locale is ignored
            // freeze all modifications as a result of setting the locale
            // i.e. no change to Accept-Language, Content-Type or Content-Language
            return;
        }

        // The locale is recorded before the commit check, so getLocale reports it even when the
        // headers can no longer change.
        m_responseContext.setProperty( "$LOCALE$", locale );

        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

        if ( rawOutputStream.areHeadersWritten() )
        {
            // body started => freeze all modifications as a result of setting the locale
            // i.e. no change to Content-Language or Content-Type
            return;
        }

        // An empty language leaves any existing Content-Language header in place.
        if ( !locale.getLanguage().equals( "" ) )
        {
            // NOI18N
            rawOutputStream.setHeader( "Content-Language", locale.getLanguage() );
        }

        // Set the character encoding correctly.
        String characterEncoding = getCharacterEncoding( locale );
        if ( characterEncoding != null )
        {
            // The encoding is stored before the Content-Type rewrite, so a later getWriter uses it
            // even when no Content-Type header has been set yet.
            m_responseContext.setProperty( "$CHARACTER_ENCODING$", characterEncoding );
            updContentType( characterEncoding );
        }
    }

    public Locale getLocale()
    {
        Locale locale
            = (Locale)m_responseContext.getProperty( "$LOCALE$" );

        if ( locale == null )
        {
            // The default is stored on first use, so later calls return the same locale even if
            // the JVM default changes.
            locale = Locale.getDefault();
            m_responseContext.setProperty( "$LOCALE$", locale );
        }

        return locale;
    }

    public ServletOutputStream getOutputStream()
        throws IOException
    {
        // A response may use a writer or a stream but not both, so a cached writer rules out the
        // stream.
        if ( m_responseContext.hasProperty( "$WRITER$" ) )
        {
            throw new LocalizedIllegalStateException( CLASS, MESSAGE_ALREADY_WRITER );
        }

        ServletOutputStreamImpl outputStream
            = (ServletOutputStreamImpl)m_responseContext.getProperty( "$SERVLET_OUTPUT_STREAM$" );

        if ( outputStream == null )
        {
            ResponseOutputStream rawOutputStream
                = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

                // Created once per response and cached, so repeated calls return the same stream.
                outputStream = new ServletOutputStreamImpl( rawOutputStream );

            m_responseContext.setProperty( "$SERVLET_OUTPUT_STREAM$", outputStream );
        }

        return outputStream;
    }

    public PrintWriter getWriter()
        throws IOException
    {
        if ( m_responseContext.hasProperty( "$SERVLET_OUTPUT_STREAM$" ) )
        {
            throw new LocalizedIllegalStateException( CLASS, MESSAGE_ALREADY_STREAM );
        }

        ServletPrintWriter writer
            = (ServletPrintWriter)m_responseContext.getProperty( "$WRITER$" );

        if ( writer == null )
        {
            ResponseOutputStream rawOutputStream
                = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

            // The encoding is fixed when the writer is first created; a charset set afterwards by
            // setContentType or setLocale does not change an existing writer.
            String encoding = getCharacterEncoding();

            ServletOutputStreamWriter outputWriter;
            try
            {
                outputWriter = new ServletOutputStreamWriter( rawOutputStream,
                    encoding );
            }
            catch( UnsupportedEncodingException ex )
            {
                // An encoding name the platform does not support is reported as an IOException
                // that carries the name.
                throw new LocalizedIOException( CLASS, MESSAGE_BAD_ENCODING, encoding );
            }

            writer = new ServletPrintWriter( outputWriter );

            m_responseContext.setProperty( "$WRITER$", writer );
        }

        return writer;
    }

    public void setContentLength( int contentLength )
    {
        if ( !( (Boolean)getRequestContext().getProperty( "$FORWARD$" ) ).booleanValue() )
        {
            // Content-Length is ignored
            // i.e. no change to Content-Length
            return;
        }

        // Stored even when the header can no longer change, in the same way setLocale records the
        // locale.
        m_responseContext.setProperty( "$CONTENT_LENGTH$", new Integer( contentLength ) );

        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

        if ( rawOutputStream.areHeadersWritten() )
        {
            // body started => no change to Content-Length
            return;
        }

        rawOutputStream.setHeader( "Content-Length", Integer.toString( contentLength ) );

    }

    public void setContentType( String contentType )
    {
        if ( !( (Boolean)getRequestContext().getProperty( "$FORWARD$" ) ).booleanValue() )
        {
            // Content-Type is ignored
            // therefore no change to Content-Type or encoding
            return;
        }

        if ( contentType == null )
        {
            // Not much we can do with a
            // null value of contentType
            return;
        }

        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

        // Unlike the other setters, this one tolerates a missing raw stream and ignores the call.
        if ( rawOutputStream == null )
        {
            // nothing we can do
            return;
        }

        if ( rawOutputStream.areHeadersWritten() )
        {
            // no point changing the headers
            // again ignore the request
            return;
        }

        // The header is replaced with the full value, and its charset parameter, if present,
        // becomes the encoding that getWriter later uses. Example: "text/html; charset=UTF-8" sets
        // "$CHARACTER_ENCODING$" to the charset as BasicHeader parses it, while plain "text/html"
        // leaves any earlier encoding untouched.
        rawOutputStream.setHeader( "Content-Type", contentType );

        BasicHeader basicHeader = new BasicHeader( contentType );
        if ( basicHeader.hasParameter( "charset" ) )
        {
            String encoding = basicHeader.getParameter( "charset" );
            // set up the encoding
            m_responseContext.setProperty( "$CHARACTER_ENCODING$", encoding );
        }
    }

    /**
     * Called only from setLocale after the forward and commit checks have passed, so the
     * setContentType call it makes passes those same checks. Without an existing Content-Type
     * header nothing is rewritten, and the encoding then reaches the response only through
     * getWriter.
     */
    private void updContentType( String encoding )
    {
        ResponseOutputStream rawOutputStream
            = (ResponseOutputStream)m_responseContext.getProperty( "$RESPONSE_OUTPUT_STREAM$" );

        if ( rawOutputStream != null )
        {
            String contentType = rawOutputStream.getHeader( "Content-Type" );

            if ( contentType != null )
            {
                BasicHeader basicHeader = new BasicHeader( contentType );
                // The new value is built from basicHeader.getValue() followed by "; charset=" and
                // the encoding. It is passed back through setContentType so that the header and
                // "$CHARACTER_ENCODING$" are updated together.
                basicHeader.addParameter( "charset", encoding );
                // this should update the Content-Type header
                setContentType( basicHeader.getValue() +
                    "; " +
                    "charset" +
                    "=" +
                    encoding );
            }
        }
    }


    public void setStatus( int status )
    {
    }

    /*-----------------------------------------------------------------------*/
    /*  Meta Methods (e.g. equals, toString)                                 */
    /*-----------------------------------------------------------------------*/

    public boolean equals( Object o )
    {
        boolean result = super.equals( o );

        // Two distinct response objects are equal when they wrap equal response contexts; the
        // identity check in Object.equals covers the case of the same object.
        if ( !result && o instanceof ServletResponseImpl )
        {
            ServletResponseImpl response = (ServletResponseImpl)o;
            result = getResponseContext().equals( response.getResponseContext() );
        }

        return result;
    }

    public String toString()
    {
        return getClass().getName();
    }

    /**
     * Must be called before setLocale receives a non-null locale, because the lookup reads this
     * map without a null check. The map is kept by reference, not copied.
     */
    public void setLocaleEncodingMappings( HashMap mappings )
    {
        m_localeEncodingMappings = mappings;
    }

    public HashMap getLocaleEncodingMappings()
    {
        return m_localeEncodingMappings;
    }
}
