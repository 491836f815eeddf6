package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;

import java.io.IOException;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Hashtable;

/**
  * The Servlet container uses this class loader to load Servlets with the web
  * application class loader as the parent.
  *
  */
public class ServletClassLoader extends SecureClassLoader
{

    public static final String CLASS
        = ServletClassLoader.class.getName();

    private CodeSource m_codeSource;
    /**
     * Maps a class name to the descriptor of each class this loader defined itself. Classes
     * delegated to the parent are never recorded here.
     */
    private Hashtable m_descriptors;
    private String m_className;

    /**
     * ServletClassLoader constructor.
     *
     * @param parent Parent ClassLaoder.
     * @param className Fully qualified main class name.
     */
    public ServletClassLoader( WebApplicationClassLoader parent, String className )
    {
        super(parent);

        m_codeSource = parent.getCodeSource();
        m_descriptors = new java.util.Hashtable();

        m_className = className;
    }

    /**
     * True only for classes defined through findClass in this loader.
     */
    public boolean hasLoaded( String className )
    {
        return m_descriptors.containsKey( className );
    }

    /**
    * These methods are called by the Servlet engine.  They determine
    * whether a class or its URL has been updated or modified.  If the
    * class or its URL has been updated or modified then the ServletEngine
    * must create a new instance of this ClassLoader and reload the class.
    */
    public boolean isModified( String className )
    {
        // Names with no recorded descriptor, including classes served by the parent, report false.
        boolean modified = false;

        ClassDescriptor descriptor = (ClassDescriptor)m_descriptors.get( className );

        if( descriptor != null )
        {
            modified = descriptor.isModified();
        }

        return modified;
    }

    /**
     * Loads the class with the specified fully qualified classname.
     *
     * @param className Fully qualified name of the class to load.
     * @param resolve Indicates weather the class should be resolved.
     */
    protected synchronized Class loadClass( String className, boolean resolve )
        throws ClassNotFoundException
    {
        // An already defined class is returned as is, so findClass runs at most once per name.
        // defineClass would throw LinkageError on a second definition.
        Class c = findLoadedClass( className );
    
        if ( c == null )
        {
            // Only the main class named at construction is tried here first. Everything else goes
            // to the parent first. Each new loader therefore defines a fresh copy of the main
            // class, while its dependencies stay shared with the parent.
            if ( m_className.equals( className ) )
            {
                //first try to get the class from this
                try
                {
                    c = findClass( className );
                }
                catch( ClassNotFoundException ex )
                {
                    //no luck, let the parent try
                    try
                    {
                        c = getParent().loadClass( className );
                    } 
                    catch ( ClassNotFoundException ex2 )
                    {
                        throw new LocalizedClassNotFoundException( LocalizedClassNotFoundException.CLASS, 2, className );
                    }
                }
            }
            else
            {
                //we're only loading the servlet, try the parent
                try
                {
                    c = getParent().loadClass( className );
                }
                catch( ClassNotFoundException ex )
                {
                    throw new LocalizedClassNotFoundException( LocalizedClassNotFoundException.CLASS, 2, className );
                }
            }
        }

        // c is non-null here because every failing path above throws.
        if ( resolve )
        {
            resolveClass( c );
        }

        return c;
    }

    /**
     * Reads the classes bytes and calls defineClass to create a Class object
     * from them.  If reading the file fails then a ClassNotFoundException
     * is thrown.  If definClass fails then a SeurityException is thrown.
     * 
     * @param className Fully qualified classname of the class to be read and defined.
     *
     * @return Class object associated with this class.
     */
    protected Class findClass( String className )
        throws ClassNotFoundException
    {
        try
        {
            //get the class date from parent
            ClassDescriptor descriptor = ( (WebApplicationClassLoader)getParent() ).loadClassData( className );

            //convert class data to a Class object
            Class c =
                defineClass(
                    className,
                    descriptor.getData(),
                    0,
                    descriptor.getData().length,
                    m_codeSource );


            // Recorded only after defineClass succeeds, so a class that failed to define never
            // gets a descriptor.
            m_descriptors.put( c.getName(), descriptor );

            return c;
        }
        catch( IOException ex )
        {
            // An I/O failure while reading the bytes is reported as class not found.
            throw new LocalizedClassNotFoundException( LocalizedClassNotFoundException.CLASS, 5, className );
        }
    }

    public String toString()
    {
        return getClass().getName() + " " + hashCode();
    }

}
