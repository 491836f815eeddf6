package com.hp.mwlabs.as.services.library;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;
import com.hp.mw.common.net.URLUtils;
import com.hp.mw.common.util.jar.JarUtils;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.util.TempDirectoryManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * The LibraryProxy class maintains information about a library. This class
 * provides a location (URL) independent way of accessing a library either as
 * a folder or as a JAR file.
 *
 * @see OptionalPackagesLibrary
 */
public class LibraryProxy {

    /** The name of the library used in the deployment descriptor. */
    protected String m_name;

    /** The location of the library used in the deployment descriptor. */
    protected URL m_libraryURL;

    /** The location of the local representation of the proxy. */
    protected transient File m_localRep;

    /**
     * For logging messages.
     */
    private Logger m_log = LogChannelFactory.getChannel().getLogger();

    private static final String CLASS = LibraryProxy.class.getName();

    public static final String MALFORMED_URL = "100"; 

    public static final String UNABLE_TO_COPY = "unableToCopy"; 

    /**
     * Construct a proxy for a library.
     * 
     * @param libraryName 
     *            the name of the library as it appears in the deployment
     *            descriptor
     * @param libraryURL 
     *            the URL of the library
     * @exception LocationNotSupportedException 
     *            if the URL does not point to a valid library
     */
    public LibraryProxy(String libraryName, URL libraryURL) throws LibraryNotFoundException, LocationNotSupportedException {
        if (libraryName == null) {
            throw new NullPointerException("name");
        }
        if (libraryURL == null) {
            throw new NullPointerException("location");
        }
        m_name = libraryName;
        String urlString = libraryURL.toString();
        // Example: "file:/lib/a.jar" becomes "jar:file:/lib/a.jar!/", so relative paths resolve to
        // entries inside the archive.
        if (urlString.endsWith(".jar") || urlString.endsWith(".zip")) {
            if (!urlString.startsWith("jar:")) {
                urlString = "jar:" + urlString;
            }
            if (!urlString.endsWith("!/")) {
                urlString = urlString + "!/";
            }
        } else if (!urlString.endsWith("/") && !urlString.endsWith(File.separator)) {
            // A directory URL needs the trailing slash: resolving "x.class" against "file:/lib"
            // gives "file:/x.class", but against "file:/lib/" gives "file:/lib/x.class".
            urlString = urlString + "/";
        }
        try {
            m_libraryURL = new URL(urlString);
        } catch (MalformedURLException me) {
            // MALFORMED_URL is parsed to an int for the exception's numeric argument.
            throw new LocationNotSupportedException(getClass().getName(), Integer.parseInt(MALFORMED_URL), urlString);
        }
        m_localRep = null;
    }

    /**
     * Get the URL for a class. Changes periods in the class name ('.') to forward
     * slashes ('/') and adds the extension ".class" to the URL constructed with
     * the constructor-provided library URL (<code>m_libraryURL</code>).
     * 
     * @param path 
     *            include the path (e.g. com.hp.class)
     * @exception LocalizedClassNotFoundException if the URL cannot be constructed.
     * @return URL the URL of the class.
     */
    public URL getClass(String path) throws LocalizedClassNotFoundException {
        if (path == null) {
            throw new NullPointerException("clazz");
        }
        String filePath;
        URL classURL;
        // Example: "com.hp.Foo" becomes "com/hp/Foo.class", resolved against the library URL; the
        // class is not checked to exist.
        filePath = (path.replace('.', '/')) +".class";
        try {
            classURL = new URL(m_libraryURL, filePath);
        } catch (MalformedURLException ex) {
            classURL = null;
        }
        if (classURL != null) {
            return classURL;
        }
        // Reached only when the URL cannot be constructed.
        throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, path);
    }

    /**
     * Get input stream for a class.
     * 
     * @param path 
     *            the path to the class.
     * @return InputStream for the class found through the URL returned by
     *         <code>getClass</code>.
     * @exception LocalizedClassNotFoundException If the class cannot be opened.
     * @see #getClass
     */
    public InputStream getClassAsStream(String path) throws LocalizedClassNotFoundException {
        InputStream is = null;
        // The caller owns and must close the returned stream; an open failure is reported as
        // LocalizedClassNotFoundException.
        try {
            is = getClass(path).openStream();
        } catch (IOException ex) {
            throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, path);
        }
        return is;
    }

    /**
     * Get URL for the given relative resource path. Returns null if the URL
     * cannot be constructed or the resource cannot be found on the path provided
     * in the constructor.
     * 
     * @param path 
     *            the relative resource path e.g com/hp/file.txt
     * @return URL the URL of the requested resource, null if the location does
     *         no exist
     */
    public URL getResource(String path) {
        URL resourceURL;
        resourceURL = findResource(path);
        // A URL that builds but cannot be opened is reported as null, just like one that cannot be
        // built.
        if (!exists(resourceURL)) {
            resourceURL = null;
        }
        return resourceURL;
    }

    /**
     * Returns true if the resource exists at the specified URL
     * 
     * @param url 
     *            the URL to check.
     * @return boolean
     *            true if the resource exists, otherwise false.
     */
    protected boolean exists(URL url) {
        // Existence means the URL can be opened; the stream is closed at once and a close failure
        // does not change the result.
        boolean result = true;
        InputStream iStream = null;
        if (url != null) {
            try {
                iStream = url.openStream();
            } catch (IOException ioe) {
                result = false;
                iStream = null;
            } finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Get input stream for the given relative resource path. Returns null if
     * the URL cannot be constructed or the resource cannot be found or opened.
     * 
     * @param path 
     *            the relative resource path.
     * @return InputStream for the resource found through the URL returned by
     *         <code>getResource</code>, null if the resource is not available.
     * @see #getResource
     */
    public InputStream getResourceAsStream(String path) {
        InputStream is = null;
        // getResource already opened and closed the URL once, so the resource is opened twice; the
        // caller owns the returned stream.
        URL url = getResource(path);
        if (url != null) {
            try {
                is = url.openStream();
            } catch (IOException ex) {
                is = null;
            }
        }
        return is;
    }

    /**
     * Finds a relative resource.
     * 
     * @param path
     *            The path to the resource.
     * @return The URL to the resource, null if the resource is invalid.
     */
    protected URL findResource(String path) {
        URL resourceURL;
        try {
            resourceURL = new URL(m_libraryURL, path);
        } catch (MalformedURLException ex) {
            resourceURL = null;
        }
        return resourceURL;
    }

    /**
     * Gets the location of this proxy in URL form.
     * 
     * @return The URL the library resource location.
     */
    public URL getLibraryURL() {
        return m_libraryURL;
    }

    /**
     * Gets the name of this proxy.
     * 
     * @return The name of the library.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Gets the local representation of this proxy. This reference is only the path
     * to the local resource. This proxy will not check before or
     * after to validate its existence.
     * 
     * @exception NotLocalException 
     *            if failed to get local representation.
     * @return The actual file reference to this library resource.
     */
    public File getLocalRepresentation() throws NotLocalException {
        // Computed once and cached; since m_localRep is transient it is null again after
        // deserialization and rebuilt here on first use.
        if (m_localRep == null) {
            String protocol = m_libraryURL.getProtocol();
            if (protocol.startsWith("file")) {
                String path = m_libraryURL.getFile();
                // on UNIX systems the protocol is 'file:/path/to/file'
                // but on NT systems it will be 'file:/C:/path/to/file'
                // (with 3 slashes instead of 2)
                // so we have to compensate for this...
                if (path.indexOf(':') > -1) {
                    // Example: "/C:/libs/dir/" becomes "C:/libs/dir/"; any colon in the path
                    // triggers the strip, not only a drive letter.
                    path = path.substring(1);
                }
                path = path.replace('/', File.separatorChar);
                m_localRep = new File(path);
            } else if (protocol.startsWith("jar")) {
                String path = m_libraryURL.getFile();
                if (path.startsWith("file:")) {
                    // Strip the protocol path
                    try {
                        // Example: "file:/C:/libs/a.jar!/" parses to the file part
                        // "/C:/libs/a.jar!/"; the colon strip and the chop below then leave
                        // "C:/libs/a.jar".
                        path = new URL(path).getFile();
                    } catch (MalformedURLException urle) {
                        // May have a virtual root in the URL, e.g. jar:file://virtualRoot/archive.jar!/
                        int index = path.indexOf("://");
                        if (index > -1) {
                            // Ignore the virtual root
                            path = path.substring(index + 3);
                        }
                    }
                    // on UNIX systems the protocol is 'file:/path/to/file'
                    // but on NT systems it will be 'file:/C:/path/to/file'
                    // (with 3 slashes instead of 2)
                    // so we have to compensate for this...
                    if (path.indexOf(':') > -1) {
                        path = path.substring(1);
                    }
                    // chop off the trailing '!/' portion of the JAR URL
                    path = path.substring(0, path.length() - 2);
                    path = path.replace('/', File.separatorChar);
                    m_localRep = new File(path);
                } else {
                    // A jar URL wrapping anything other than a file: URL has no local file.
                    throw new NotLocalException(NotLocalException.CLASS, 100, "jar:file", m_name);
                }
            } else {
                throw new NotLocalException(NotLocalException.CLASS, 100, protocol, m_name);
            }
        }
        return m_localRep;
    }

    /**
     * Tests two objects to determine if they are considered equal. Two libraries
     * are considered equal if they have the same name and the same library URL.
     * 
     * @param obj 
     *            the object to compare with this object
     * @return boolean 
     *            true, if object compared equal, flase otherwise
     */
    public boolean equals(Object obj) {
        boolean result = true;
        if (obj instanceof LibraryProxy) {
            LibraryProxy other = (LibraryProxy) obj;
            // The constructor guarantees a non-null name and URL, so two proxies are equal when
            // both name and URL are equal.
            result &= (m_name != null && m_name.equals(other.getName()));
            result &= (m_libraryURL != null && m_libraryURL.equals(other.getLibraryURL()));
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns a copy of the LibraryProxy if the library is a zipped/jar file. The archive is
     * deployed into the temporary directory and the copy refers to that location.
     * @return a copy of the LibraryProxy if the library is a zipped/jar file else a reference to this proxy instance
     * is returned
     */
    public LibraryProxy copy() {
        LibraryProxy libTouse = this;
        
        File f = null;
        try{
            f = this.getLocalRepresentation();
        }
        catch (NotLocalException e){ f = null;}
        // Libraries with no local file, or whose file does not end in .jar or .zip, are returned
        // as this instance without copying.
        if(f != null){
            String fName = f.getAbsolutePath();
            if(fName.endsWith(".jar") || fName.endsWith(".zip")){
                try{
                    String libDir = TempDirectoryManager.getTempDirPath();
                    // The expanded archive's path becomes the new proxy's location, and that file
                    // is marked for deletion when the JVM exits.
                    ZipFile archiveFile= JarUtils.deployArchive(f.toURL(), libDir);
                    URL libLocRep = new URL(URLUtils.getFileURL(archiveFile.getName()));
                    archiveFile.close();
                    (new File(libLocRep.getFile())).deleteOnExit();
                    // Keeps the subclass type, so copying an OptionalPackagesLibrary yields
                    // another OptionalPackagesLibrary.
                    if (this instanceof OptionalPackagesLibrary)
                        libTouse = new OptionalPackagesLibrary(m_name, libLocRep);
                    else
                        libTouse = new LibraryProxy(m_name, libLocRep);
                }
                catch (Exception e){ libTouse = this; }
                finally{
                    // Any failure during the copy leaves libTouse as this, so the method falls
                    // back to this proxy and logs the failure.
                    if(libTouse == this)
                        m_log.info(UNABLE_TO_COPY, m_libraryURL.toString());
                }
            }
        }
        return libTouse;
    }
    
    /**
     * Clears the cached local resources.
     */
    void clear() {
        // The next getLocalRepresentation call rebuilds the file from the library URL.
        m_localRep = null;
    }
}
