package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
  * Class Descriptor used to
  * keep track of classes loaded by classname and Jar File.
  */
public class JarClassDescriptor extends ClassDescriptor
{
    private static final String CLASS
        = JarClassDescriptor.class.getName();

    private JarFile m_jar;

    /**
     * JarClassDescriptor constructor.
     *
     * @param name Fully qualified classname of the class.
     * @param jar Jar file that the class was loaded from.
     */
    public JarClassDescriptor( String name, JarFile jar )
    {
        super( name );

        m_jar = jar;

        initializeLastModified();
    }

    /**
     * Reads the entry time from a new handle opened on the same path as m_jar. If opening fails,
     * the last-modified time is not set here.
     */
    private void initializeLastModified()
    {
        try
        {
            JarFile jar = new JarFile( m_jar.getName() );
            ZipEntry entry = jar.getJarEntry( m_name );
            jar.close();
            setLastModified( entry.getTime() );
        }
        catch( IOException ioex )
        {
        }
    }

    public JarFile getJar()
    {
        return m_jar;
    }

    /**
     * Reopens the jar by path on every check, so changes made on disk after m_jar was opened are
     * seen. Any I/O failure counts as modified.
     */
    public boolean isModified()
    {
        try
        {
            JarFile jar = new JarFile( m_jar.getName() );
            boolean status = isModified( jar.getJarEntry( m_name ) );
            jar.close();
            return status;
        }
        catch( IOException ioex )
        {
            return true;
        }
    }

    private boolean isModified( JarEntry entry )
    {
        // The entry is missing when the class is no longer in the jar, and that also counts as
        // modified.
        if( entry == null )
        {
            return true;
        }

        return entry.getTime() > m_lastModified;
    }
}
