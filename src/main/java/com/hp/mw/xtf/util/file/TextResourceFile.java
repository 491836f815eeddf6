package com.hp.mw.xtf.util.file;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TextResourceFile {

    /**
     * Read once when the class loads; later changes to file.encoding have no effect.
     */
    public static final String DEFAULT_FILE_ENCODING = System.getProperty("file.encoding");

    protected static String FILE_PROTOCOL_IDENTIFYER = "file:";

    private URL     m_URL = null;
    private File    m_file = null;

    protected long       m_lastModified = -1;
    protected String     m_urlString = null;
    protected String     m_fileName = null;

    /**
     * A string with the "file:" prefix is always a local path. Otherwise it is tried as a URL, and
     * if that is malformed, the whole string is used as a local path.
     */
    public TextResourceFile(String urlString) {
        m_urlString = urlString;

        //first determine if it's a network or file format
        // For now assume it's a network file if it doesn't start with "file:"
        if(m_urlString.startsWith(FILE_PROTOCOL_IDENTIFYER)) {
            m_file = createFile(m_urlString);
        }
        else {
            try {
                //first try to create a URL based on the urlString
                m_URL = createURL(m_urlString);
            }
            catch (MalformedURLException murle) {
                //see if the string should represent a local file
                m_URL = null;
                m_file = new File(m_urlString);
                m_fileName = m_file.getName();
            }
        }
    }

    /**
     * <code>createFile()</code> strips the "file:" prefix from urlString and
     *                          creates a File instance to represent it.                           
     *
     * @param            urlString the textfile URL.
     *
     * @return           instance of <code>File</code> that represents the
     *                   file indicated by urlString.
     *
     */
    private File createFile( String urlString) {
        File file;

        // For "file:/tmp/a.xml" this gives "/tmp/a.xml" and file name "a.xml".
        file = new File(urlString.substring(FILE_PROTOCOL_IDENTIFYER.length()));
        m_fileName = file.getName();

        return file;
    }

    /**
     * <code>createURL()</code> creates a new URL instance that
     *           that represents the txt file as indicated
     *           by the String parameter, <code>urlString</code>.
     *           <i>Side Effect</i> - the instance variable
     *                              <code> m_fileName</code> is set
     *                              to the part of urlString after
     *                              the last "/".
     *
     * @param            urlString a String containing the URL
     *
     * @return           instance of <code>URL</code> that represents the
     *                   txt file indicated by urlString.
     *
     * @exception        MalformedURLException thrown when URL cannot be constructed.
     */
    private URL createURL(String urlString) throws MalformedURLException {
        URL url;

        url = new URL(urlString);
        m_fileName = urlString.substring( urlString.lastIndexOf("/")+1);

        return url;
    }

    public String getURLString() {
       return m_urlString;
    }

    /**
     *  <code>getLastModified()</code> determines the date the file was
     *  last modified.
     *
     *  @return  the last modified time of a local file (0 if it was not found).
     *           For files representing URLs, getLastModified() always
     *           returns zero.
     */
    public long getLastModified() {
        // File.lastModified() is 0 for a missing file, so a missing file and a URL both report 0.
        if( m_file != null) {
            return m_file.lastModified();
        }
        return 0;
    }
    
    public boolean isModified() {
        // m_lastModified starts at -1, so the first call is always true. After one getFile(), a
        // URL or missing file stays at 0 and is never again reported as modified.
        if(getLastModified() > m_lastModified) {
            return true;
        }

        return false;
    }

    /**
     * <code>getFile()</code> fetches the contents of the text file indicated by
     * m_urlString using the default file encoding of the system.
     *
     * @return                           contents of the file, or null on failure
     */
    public String getFile() {
       return getFile(DEFAULT_FILE_ENCODING);
    }

    public String getFile(String encodingType) {
        String configString = null;

        //Instance variable approach
        if( m_file != null) {
            configString = getFileFromFilePath(encodingType);
        }
        else {
            configString = getFileFromURL(encodingType);
        }

        // The timestamp is recorded even when the read returned null. A failed read counts as
        // current until the file's time changes.
        m_lastModified = getLastModified();

        return configString;
    }

    /**
     * <code>getFileFromFilePath()</code> fetches data from the local text file
     * and returns it as a string.
     *
     * @param            encodingType the character encoding of the file content.
     *
     * @return           Full contents of text file, or null on failure.
     */
    private String getFileFromFilePath(String encodingType) {
        FileInputStream inStream = null;
        InputStreamReader inReader;
        CharArrayWriter outCharArrayWriter;
        String configString = null;

        try {
            // The reader decodes with encodingType. An unknown encoding or a missing file gives
            // null.
            inStream = new FileInputStream(m_file);
            inReader = new InputStreamReader(inStream, encodingType);
        }
        catch(FileNotFoundException fnde) {
            System.out.println("Exception: "+fnde.getMessage());
            fnde.printStackTrace();
            return null;
        }
        catch(IOException ioe) {
            System.out.println("Exception: "+ioe.getMessage());
            ioe.printStackTrace();
            try {
                inStream.close();
            } catch (IOException e) {}
            return null;
        }

        try {
           char buf[] = new char[1024];
           int count;
           outCharArrayWriter  = new CharArrayWriter();
           // read() returns -1 only at end of stream. A 0-count read is written as nothing and the
           // loop goes on.
           while ((count = inReader.read(buf)) > -1) {
                 outCharArrayWriter.write(buf, 0, count);
           }
           // If a read fails, configString stays null, but the reader is still closed in the
           // finally block.
           configString = outCharArrayWriter.toString();
        }
        catch (IOException ioe)  {
           System.out.println("Exception: "+ioe.getMessage());
           ioe.printStackTrace();
        }
        finally {
            try {
                inReader.close();
            } catch (IOException e) {
	            System.out.println("Exception: "+e.getMessage());
	            e.printStackTrace();
            }
        }

        return configString;
    }

    /**
     * <code>getFileFromURL</code> fetches data from the text file indicated by
     * m_URL and returns it as a string.
     *
     * @param            encodingType the character encoding of the file content.
     *
     * @return           Full contents of text file, or null on failure.
     */
    private String getFileFromURL(String encodingType) {
        InputStream urlInputStream = null;
        String configString = null;
        byte  buf[] = null;
        URLConnection urlConn = null;

        try {
           int count;
           urlConn = m_URL.openConnection();
           urlInputStream = urlConn.getInputStream();
           byte inputBuffer[] = new byte[1024];
           ByteArrayOutputStream outStream = new ByteArrayOutputStream();

           // All bytes are collected before decoding. A multi-byte character split across two
           // 1024-byte reads is then still decoded correctly.
           while ((count = urlInputStream.read(inputBuffer)) > -1) {
                 outStream.write(inputBuffer, 0, count);
           }
           buf = outStream.toByteArray();
        }
        catch (IOException ioe)  {
            System.out.println("java.io.IOException");
            System.out.println(ioe.getMessage());
            return null;
        }
        finally {
            if (urlInputStream != null) {
                try {
                    urlInputStream.close();
                } catch (IOException e) {
	                System.out.println("Exception: "+e.getMessage());
		        e.printStackTrace();
                }
            }
        }

        try {
            // Decoding happens only after the stream is closed. An unsupported encoding name gives
            // null.
            configString = new String(buf, encodingType);
        } catch (java.io.UnsupportedEncodingException e) {
        	System.out.println(e.getMessage());
		e.printStackTrace();
		return null;
	}

        return configString;
    }

}
