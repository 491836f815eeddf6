package com.hp.mwlabs.as.services.classloader;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.services.library.LibraryProxy;
import com.hp.mwlabs.as.services.library.NotLocalException;
import com.hp.mwlabs.as.services.library.OptionalPackage;
import com.hp.mwlabs.as.services.library.OptionalPackagesLibrary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Date;

/**
 * A library class loader is a <code>SecureClassLoader</code> implementation that enables the classes contained by a
 * library to be accessible.  It overrides the methods <code>findClass</code> and <code>findResource</code> which then
 *  delegate to calling the methods under the same name in its libraries. When either is called, the class loader
 * first checks to see if its associated libraries are non-null.  If so it iterates through them and calls the
 * appropriate methods on each until either a class or URL for the relevant resource could be found.  If no resource
 * could be found, the system class loader is asked for it.
 *
 */

public class LibraryClassLoader extends SecureClassLoader implements ClasspathProvider  {


    /**
     * Saves the class name.
     */
    public static final String CLASS = LibraryClassLoader.class.getName();


    /**
     * Reference to libraries.
     */
    protected LibraryProxy[] m_libraries;

    /**
     * Date that this class loader was created.
     */
    protected Date m_creationTime;

    private Logger m_logger = LogChannelFactory.getChannel().getLogger();

    /**
     *  MESSAGE ID : 100
     *
     *  Reported when a requested optional package conflicts with a package already defined in this
     *  class loader.
     */
    public static final String PKG_MISMATCH = "100";


    /**
     * Creates an instance of <code>LibraryClassLoader</code> supporting the supplied library arrays.  This class loader
     * assumes the system class loader as its parent.
     *
     * @param libraries The libraries to load from; a copy of each library is kept.
     */
    public LibraryClassLoader(LibraryProxy[] libraries) {
        this(getSystemClassLoader(), libraries);
    }


     /**
     * Creates an instance of <code>LibraryClassLoader</code> supporting the supplied library arrays.
     * @param libraries The libraries to load from; a copy of each library is kept.
     * @param parent The parent class loader passed into <code>SecureClassLoader</code>.
     */

    private LibraryClassLoader(ClassLoader parent, LibraryProxy[] libraries) {
        super (parent);

        if(libraries != null) {
            m_libraries = new LibraryProxy[libraries.length];

            for(int i=0;i<libraries.length;i++) {
                m_libraries[i] = libraries[i].copy();
            }
        }

        m_creationTime = new Date();
    }


    /**
     * Returns application specific libraries.
     *
     * @return Array of libraries.
     */
    public LibraryProxy[] getLibraries() {
        return m_libraries;
    }


    public String getClasspath() {

        StringBuffer sb = new StringBuffer();

        LibraryProxy[] libraries = getLibraries();

        if (libraries != null) {
            for(int i=0;i<libraries.length;i++) {
                try {
                    sb.append(libraries[i].getLocalRepresentation().getCanonicalPath());
                    sb.append(File.pathSeparatorChar);
                }
                catch(NotLocalException nlex) {
                    m_logger.warn("notLocalLib",
                           libraries[i].getName(), nlex.getMessage());
                }
                catch(IOException iox) {
                    m_logger.warn("erroLocalLib",
                           libraries[i].getName());
                }
            }

        }
        return sb.toString();
    }



    /**
     * Overriden method from <code>SecureClassLoader</code>.   Iterates through our libraries and determines if we
     * can find our class definition.  If found, the class is defined together with its package and returned.
     * Otherwise a <code>LocalizedClassNotFoundException</code> is thrown.
     *
     * @return Found class definition
     * @param path A reference to the class in form: <code>com.hp.....</code>
     * @exception ClassNotFoundException Exception thrown is the class could not be found.
     */
    protected Class findClass(String path) throws ClassNotFoundException {

        Class clazz = null;
        InputStream in = null;
        int size = -1;

        int i = 0;

        if (m_libraries != null) {
            while ((i < m_libraries.length) && (in == null) ) {
                try {
                    in = m_libraries[i].getClassAsStream(path);
                    m_logger.debug("CLASS_FOUND",
                                   path,  m_libraries[i].getName());
                    break;
                }
                catch (LocalizedClassNotFoundException ecnfx) {
                    i++;
                }
            }
        }
        if (in != null) {
            try {
                byte[] clsBytes = loadClassData(in, size);
                clazz = defineClass(path, clsBytes, 0, clsBytes.length, null, m_libraries[i]);
            }
            catch(IOException iox) {
                try {
                    in.close();
                } catch (IOException e) {}
                throw new LocalizedClassNotFoundException(
                                       LocalizedClassNotFoundException.CLASS,
                                       5,
                                       path);
            }
        } else {
            throw new LocalizedClassNotFoundException(
                                       LocalizedClassNotFoundException.CLASS,
                                       2,
                                       path);
        }

        return clazz;
    }

    protected Class defineClass(String path, byte array[], int offset, int length, CodeSource codeSource, LibraryProxy library)
        throws ClassFormatError
    {
        // Define the package of the class if it has one, before defineClass would define it
        // without the optional-package data
        int pos = path.indexOf(".");

        if (pos > 0) {
            this.processClassPackage(path.substring(0, path.lastIndexOf(".")), library);
        }
        return super.defineClass(path, array, offset, length, codeSource);
    }

    public void processClassPackage(String path, LibraryProxy library) {

        // Class loaders also store the packages after this has been executed so we don't care about
        // this being executed more than once.
        if (getPackage(path) != null) {
            return;
        }

        if ( (library instanceof OptionalPackagesLibrary) == true) {
            OptionalPackage pack = ( (OptionalPackagesLibrary) library).getOptionalPackage(path);

            if (pack != null) {
                definePackage(path,
                                  pack.getSpecificationTitle(), pack.getSpecificationVersion(),
                                  pack.getSpecificationVendor(), pack.getImplementationTitle(),
                                  pack.getImplementationVersion(), pack.getImplementationVendor(), null);
                return;
            }
        }

        // Otherwise define the package without version information
        definePackage(path, null, null, null, null, null, null, null);
    }


    protected byte[] loadClassData(InputStream in, int size) throws IOException {

        byte result[] = null;
        int bs = 1024 << 5;

        if (size == -1) {
            int totalBytes = 0;
            int len = 0;

            byte temp[] = new byte[bs];
            BufferedInputStream bin = new BufferedInputStream(in, temp.length);
            int read;

            do {
                read = bin.read(temp, len, temp.length - len);

                if (read > 0) {
                    len += read;
                    totalBytes += read;

                    if (len == temp.length) {
                        byte next[] = new byte[temp.length + bs];
                        System.arraycopy(temp, 0, next, 0, temp.length);
                        temp = next;
                    }
                }

            } while (read > 0);

            if (temp.length != totalBytes) {
                byte next[] = temp;
                temp = new byte[totalBytes];
                System.arraycopy(next, 0, temp, 0, temp.length);
            }

            result = temp;
            bin.close();
        } // size unknown: grow the buffer while reading
        else {
            result = new byte[size];
            int len = 0;
            int read;

            BufferedInputStream bin = new BufferedInputStream(in, result.length);

            do {
                read = bin.read(result, len, result.length - len);

                if (read > 0) {
                    len += read;
                }
            } while (read > 0);

            bin.close();
        }

        return result;
    }


    /*
       * Overriden method from <code>ClassLoader</code>.   Delegates resource searching to
       * <code>findResource</code>.
       *
       * @return URL reference to the resource
       * @param name Name of the file in particular form (one having a name + extension)
       * @see java.lang.ClassLoader
       */
    public URL getResource(String name) {
        return findResource(name);
    }


    /*
        * Overriden method from <code>ClassLoader</code>.   Delegates resource searching to the libraries
        * until a suitable resource can be found, then to the system class loader.
        *
        * @return URL reference to the resource
        * @param name Name of the file in particular form (one having a name + extension)
        * @exception NullPointerException if the name is null.
        * @see java.lang.ClassLoader
        */
    protected URL findResource(String name)  {
        URL url = null;

        if (name == null) {
            throw new java.lang.NullPointerException("name");
        }

        if (m_libraries != null) {
            int i = 0;

            while ((i < m_libraries.length) && (url == null)) {
                url = m_libraries[i].getResource(name);
                i++;
            }
        }

        if (url == null) {
            url = ClassLoader.getSystemResource(name);
        }

        return url;
      }


    /**
     * Returns the creation time of the class loader.
     *
     * @return Java date of creation time.
     */
    public Date getCreationTime() {
        return this.m_creationTime;
    }


    /**
     * Query all component libraries that are OptionalPackagesLibrary libraries and returns true
     * if one them implements the OptionalPackage specified.
     *
     * @param pkg, the OptionalPackage to check
     * @param exactImpl, does the implementation level and name have to be exact to guarantee true
     * @param exactSpec, does the specification level has to be exact to guarantee true
     * @return True at the first found implementation/specification match
     */
    public boolean hasOptionalPackage(OptionalPackage pkg, boolean exactImpl, boolean exactSpec) {

        boolean found = false;

        if (this.m_libraries != null) {

            for(int i=0;(i<this.m_libraries.length) && !found;i++) {
                if ((this.m_libraries[i] instanceof OptionalPackagesLibrary) &&
                        ((OptionalPackagesLibrary)this.m_libraries[i]).hasOptionalPackage(pkg, exactImpl, exactSpec) == true) {
                    found = true;
                }
            }
        }

        return found;
    }



    /**
     * Human readable descriptor of the class loader.
     *
     * @return Class name for now.
     */
    public String toString() {
        return this.getClass().getName();
    }


    /**
     *  Check the validity of a request for optional packages against the packages already defined
     *  in this classloader.
     *
     *  @exception MismatchedPackagesException Thrown if a package is not compatible with the requested version.
     */
    public void checkValidity(OptionalPackage[] packages)
        throws MismatchedPackagesException  {

        Package sysPack = null;

        if (packages == null) {
            return;
        }

        for(int i=0;i<packages.length;i++) {

            OptionalPackage pack = packages[i];

            String packageName = pack.getName();
            sysPack = getPackage(packageName);

            if (sysPack != null) {
                try {
                    if (sysPack.isCompatibleWith(pack.getSpecificationVersion()) == false) {
                        throw new MismatchedPackagesException(
                                                              LibraryClassLoader.CLASS,
                                                              Integer.parseInt(PKG_MISMATCH),
                                                              packageName,
                                                              sysPack.getSpecificationVersion(),
                                                              pack.getSpecificationVersion());

                    }
                }
                catch (NumberFormatException nfx) {
                }

            }
        }
    }
}
