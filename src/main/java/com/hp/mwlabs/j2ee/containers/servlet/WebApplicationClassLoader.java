/*
 * Loads classes and resources for one web application from either an unpacked directory or a WAR
 * archive, then from a list of library jars. findClass asks loadClassData for the bytes of
 * WEB-INF/classes/<name>.class or of a library entry, reads them through the stream overload, and
 * defines the class under the code source built in the constructor. findResource searches in a
 * similar order, after cleaning the name with canonicalizePath, and tries the parent loader last.
 * When servlet reloading is on, library jars are used only by name and are reopened and closed
 * around each lookup. Libraries are searched only after setLibraries has supplied them.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.classloader.TypedClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * getType reports 1 for this loader, and isAccessAllowed refuses any loader reporting that same
 * type.
 */
public class WebApplicationClassLoader extends SecureClassLoader implements TypedClassLoader {

    /**
     * The fully qualified name of this class.
     */
    public static final String CLASS = WebApplicationClassLoader.class.getName();

    private JarFile m_archive;
    private File m_directory;
    /**
     * Null when no location was given or its URL was malformed; defineClass then uses the default
     * protection domain.
     */
    private CodeSource m_codeSource;
    /**
     * Null until setLibraries is called, so both lookups skip the library stage before then.
     */
    private JarFile[] m_libraries;
    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
    protected boolean m_isServletReloading;

    /**
     * Construct class loader with given parent and WAR archive
     */
    public WebApplicationClassLoader(ClassLoader parent, JarFile archive, boolean isServletReloading) {
        this(parent, archive, null, isServletReloading);
    }

    /**
     * Construct class loader with as parent the VM system class loader and given WAR directory
     */
    public WebApplicationClassLoader(File directory, boolean isServletReloading) {
        this(ClassLoader.getSystemClassLoader(), directory, isServletReloading);
    }

    /**
     * Construct class loader with given parent and WAR directory
     */
    public WebApplicationClassLoader(ClassLoader parent, File directory, boolean isServletReloading) {
        this(parent, null, directory, isServletReloading);
    }

    /**
     * Construct class loader with given parent and either a WAR archive or a WAR directory
     */
    public WebApplicationClassLoader(ClassLoader parent, JarFile archive, File directory, boolean isServletReloading) {
        super(parent);
        m_archive = archive;
        m_directory = directory;
        m_isServletReloading = isServletReloading;
        if (m_archive != null) {
            try {
                // A malformed URL is ignored, leaving m_codeSource null.
                m_codeSource = new CodeSource(new URL("file", null, m_archive.getName()), (Certificate[]) null);
            } catch (MalformedURLException mue) {}
        }
        // If both locations are given, the directory's code source replaces the archive's, and
        // loadClassData also tries the directory first, while findResource uses only the archive.
        if (m_directory != null) {
            try {
                m_codeSource = new CodeSource(m_directory.toURL(), (Certificate[]) null);
            } catch (MalformedURLException mue) {}
        }
        m_libraries = null;
    }

    public boolean isServletReloading() {
        return m_isServletReloading;
    }

    public JarFile getArchive() {
        return m_archive;
    }

    public File getDirectory() {
        return m_directory;
    }

    public CodeSource getCodeSource() {
        return m_codeSource;
    }

    public void setLibraries(JarFile[] libraries) {
        m_libraries = libraries;
        // With reloading on, the jars are closed at once; loadClassData and findResource later
        // open a fresh JarFile from each jar's name.
        if (m_isServletReloading) closeLibraries(libraries);
    }

    private void closeLibraries(JarFile[] libraries) {
        if (libraries != null) {
            for (int i = 0; i < libraries.length; i++) {
                try {
                    // A failed close is printed and the loop goes on with the remaining jars.
                    libraries[i].close();
                } catch (IOException ioe) { ioe.printStackTrace();}
            }
        }
    }

    public JarFile[] getLibraries() {
        return m_libraries;
    }

    /**
     * Find and load class
     */
    protected Class findClass(String className) throws ClassNotFoundException {
        try {
            // A ClassNotFoundException from loadClassData propagates unchanged; only I/O failures
            // are translated below.
            ClassDescriptor cd = loadClassData(className);
            Class aClass = defineClass(className, cd.getData(),
                    0, cd.getData().length, m_codeSource);
            if (aClass != null) {
                m_logger.log(LogConstants.LOG_LEVEL_FLOW, "loadClass", className);
            }
            return aClass;
        } catch (IOException iox) {
            throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 5, className);
        }
    }

    /**
     * Load class data
     */
    ClassDescriptor loadClassData(String className) throws ClassNotFoundException, IOException {
        ClassDescriptor cd = null;
        InputStream istr = null;
        JarFile jarFile = null;
        int size = -1;
        // For com.x.Foo this gives WEB-INF/classes/com/x/Foo.class; library jars are searched with
        // the same path minus the prefix.
        String prefixedClassFilePath = "WEB-INF/classes/" + className.replace('.', '/') + ".class";
        if (m_directory != null) {
            File classFile = new File(m_directory, prefixedClassFilePath);
            if (classFile.isFile()) {
                istr = new FileInputStream(classFile);
                size = (int) classFile.length();
                cd = new FileClassDescriptor(className.replace('.', '/') + ".class", classFile);
            }
        } else if (m_archive != null) {
            ZipEntry ze = m_archive.getJarEntry(prefixedClassFilePath);
            if (ze != null) {
                istr = m_archive.getInputStream(ze);
                // getSize returns -1 when the entry records no size, which selects the
                // growing-buffer path of the stream overload.
                size = (int) ze.getSize();
                cd = new UnloadableClassDescriptor(className.replace('.', '/') + ".class");
            }
        }
        if (istr == null && m_libraries != null) {
            String classFilePath = className.replace('.', '/') + ".class";
            // The loop stops at the first jar holding the entry, so earlier libraries shadow later
            // ones.
            for (int i = 0; i < m_libraries.length && istr == null; i++) {
                if (m_isServletReloading) {
                    // A new JarFile is opened from the name, because the instance handed to
                    // setLibraries was closed there.
                    jarFile = new JarFile(m_libraries[i].getName());
                } else {
                    jarFile = m_libraries[i];
                }
                ZipEntry ze = jarFile.getJarEntry(classFilePath);
                if (ze != null) {
                    istr = jarFile.getInputStream(ze);
                    size = (int) ze.getSize();
                    cd = new JarClassDescriptor(classFilePath, jarFile);
                } else if (m_isServletReloading) {
                    // A reopened jar lacking the entry is closed before the next is tried; the
                    // matching one stays open until its bytes are read.
                    jarFile.close();
                }
            }
        }
        if (istr != null) {
            cd.setBytes(loadClassData(istr, size));
            // jarFile is non-null here only when the class came from a library, since the loop
            // runs only after the WAR lookup failed.
            if (m_isServletReloading && jarFile != null) jarFile.close();
            return cd;
        } else {
            // No parent lookup happens here; a miss in the WAR and all libraries ends the search.
            throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, className);
        }
    }

    /**
     * Load class data
     */
    protected byte[] loadClassData(InputStream istr, int size) throws IOException {
        byte[] data;
        int bytesRead;
        int cumBytesRead = 0;
        // Unknown-size reads grow the buffer in steps of this many bytes.
        int bufSize = 32768;
        if (size == -1) {
            data = new byte[bufSize];
            BufferedInputStream bis = new BufferedInputStream(istr, data.length);
            int n = 0;
            do {
                bytesRead = bis.read(data, n, data.length - n);
                if (bytesRead > 0) {
                    n += bytesRead;
                    cumBytesRead += bytesRead;
                    // A full buffer grows by one step, e.g. a 40000-byte class fills 32768 bytes,
                    // grows to 65536, then reads the remaining 7232.
                    if (n == data.length) {
                        byte[] extendedData = new byte[data.length + bufSize];
                        System.arraycopy(data, 0, extendedData, 0, data.length);
                        data = extendedData;
                    }
                }
            } while (bytesRead > 0);
            // The 40000 bytes of that example are copied into an exact-length array.
            if (data.length != cumBytesRead) {
                byte[] trimmedData = data;
                data = new byte[cumBytesRead];
                System.arraycopy(trimmedData, 0, data, 0, data.length);
            }
            // Closing the buffered stream also closes the underlying file or entry stream.
            bis.close();
        } else {
            data = new byte[size];
            BufferedInputStream bis = new BufferedInputStream(istr, data.length);
            int n = 0;
            do {
                // The loop ends at end of stream or once the buffer is full, because a zero-length
                // read returns 0.
                bytesRead = bis.read(data, n, data.length - n);
                if (bytesRead > 0) {
                    n += bytesRead;
                }
            } while (bytesRead > 0);
            bis.close();
        }
        return data;
    }

    /**
     * Get resource URL
     */
    public URL getResource(String name) {
        // Resources are searched recursively by default, including WEB-INF/classes, the libraries
        // and the parent.
        return getResource(name, true);
    }

    /**
     * Get resource URL
     */
    public URL getResource(String name, boolean recursive) {
        // Unlike ClassLoader's parent-first default, the local lookup runs first and findResource
        // consults the parent only at the end.
        return findResource(name, recursive);
    }

    /**
     * Find resource
     */
    public URL findResource(String name) {
        return findResource(name, true);
    }

    /**
     * Find resource
     */
    protected URL findResource(String name, boolean recursive) {
        // A null name is rejected before canonicalizePath, which would otherwise turn it into an
        // empty string.
        if (name == null) throw new NullPointerException("name");
        name = canonicalizePath(name);
        URL url = null;
        try {
            if (m_archive != null) {
                // A non-recursive lookup checks only the WAR root; the WEB-INF/classes, library
                // and parent stages all need recursive.
                if (m_archive.getJarEntry(name) != null)
                    url = new URL("jar:file:" + m_archive.getName() +
                            "!/" + name);
                else if (recursive &&
                        m_archive.getJarEntry("WEB-INF/classes/" + name) != null)
                    url = new URL("jar:file:" + m_archive.getName() +
                            "!/WEB-INF/classes/" + name);
            } else {
                File path = new File(m_directory, name);
                if (exists(path))
                    url = path.toURL();
                else if (recursive) {
                    path = new File(m_directory, "WEB-INF/classes/" + name);
                    if (exists(path))
                        url = path.toURL();
                }
            }
            // Libraries are searched only when the WAR lookup failed and recursion is allowed.
            if (url == null && m_libraries != null && recursive) {
                for (int i = 0; i < m_libraries.length && url == null; i++) {
                    JarFile jarFile;

                    if (m_isServletReloading) {
                        try {
                            jarFile = new JarFile(m_libraries[i].getName());
                        } catch (IOException ioe) {
                            // If reopening fails (e.g. the jar is being replaced), the library
                            // is skipped: the held instance is closed.
                            continue;
                        }
                    } else {
                        jarFile = m_libraries[i];
                    }
                    // The URL is built from the held instance's name, which matches the name the
                    // reopened jar came from.
                    if (jarFile.getJarEntry(name) != null)
                        url = new URL("jar:file:" + m_libraries[i].getName() +
                                "!/" + name);
                    // The reopened jar is closed whether or not it holds the resource.
                    if (m_isServletReloading) {
                        try {
                            jarFile.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
            // The parent is the last resort, reached only when recursive.
            if (url == null && recursive)
                url = getParent().getResource(name);
        } catch (MalformedURLException mue) {}
        return url;
    }

    /**
     * Check if file exists
     */
    protected boolean exists(File path) {
        boolean exists;
        if (path.exists()) {
            try {
                String canonicalPath = path.getCanonicalPath();
                String fileName = path.getName().replace('/', File.separatorChar);
                // The file counts as present only if its canonical path ends with the name as
                // given, so a path whose canonical form ends differently yields false.
                if (canonicalPath.endsWith(fileName)) {
                    exists = true;
                } else {
                    exists = false;
                }
            } catch (IOException ioe) {
                exists = false;
            }
        } else {
            exists = false;
        }
        return exists;
    }

    /**
     * Get class loader type
     */
    public int getType() {
        // Every instance reports the same type, which isAccessAllowed compares against.
        return 1;
    }

    /**
     * Check if access is allowed for class loader
     */
    public boolean isAccessAllowed(ClassLoader cl) {
        boolean accessAllowed;
        if (cl != null) {
            if (cl instanceof TypedClassLoader) {
                // Access is granted only to typed loaders of another type; a null loader, an
                // untyped loader and any loader of type 1 are refused.
                accessAllowed = (((TypedClassLoader) cl).getType() !=
                        1);
            } else {
                accessAllowed = false;
            }
        } else {
            accessAllowed = false;
        }

        return accessAllowed;
    }

    /**
     * String representation of class loader
     */
    public String toString() {
        // Only the class name is shown, not the archive or directory.
        return getClass().getName();
    }

    /**
     * Preprocess path
     */
    protected String canonicalizePath(String path) {
        if (path != null) {
            // Only paths containing "/." or starting with "." are normalized, so a leading ".."
            // cannot climb out either. Example: "a/./b/../c" becomes "a/c".
            if (path.indexOf("/.") >= 0 || path.startsWith(".")) {
                String[] elements = PathUtils.getPathElements(path);
                ArrayList matchingElements = new ArrayList(elements.length);
                int matchingCount = 0;

                for (int i = 0; i < elements.length; i++) {
                    if (!elements[i].equals(".")) {
                        if (elements[i].equals("..")) {
                            if (matchingCount > 0) {
                                matchingElements.remove(--matchingCount);
                            }
                        } else {
                            matchingElements.add(elements[i]);
                            matchingCount++;
                        }
                    }
                }
                // When every element cancels, e.g. "./a/..", the path becomes empty.
                if (matchingCount > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < matchingCount; i++) {
                        if (i != 0)
                            sb.append('/');
                        sb.append(matchingElements.get(i));
                    }
                    path = sb.toString();
                } else {
                    path = "";
                }
            }

            StringBuffer sb = new StringBuffer();
            int next = 0;
            // Each "//" found drops one slash, so "a///b" becomes "a/b": "a" is appended, then an
            // empty piece, then "/b".
            for (int i = path.indexOf("//"); i >= 0;
                 i = path.indexOf("//", next)) {
                sb.append(path.substring(next, i));
                next = i + 1;
            }

            // next stays 0 when no "//" occurs, leaving the path untouched.
            if (next > 0) {
                sb.append(path.substring(next));
                path = sb.toString();
            }
        }
        // A null path comes back as the empty string.
        if (path == null)
            path = "";
        return path;
    }
}
