package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.File;

/**
  * Class Descriptor used to keep track of classes loaded by
  * class name or file.
  */
public class FileClassDescriptor extends ClassDescriptor
{
    private static final String CLASS
        = FileClassDescriptor.class.getName();

    private File m_file;

    /**
     * FileClassDescriptor constructor.
     *
     * @param name Fully qualified classname of the class.
     * @param file File that the class was loaded from.
     */
    public FileClassDescriptor( String name, File file )
    {
        super( name );

        // Rejected here because isModified dereferences m_file without a null check.
        if( file == null )
        {
            throw new NullPointerException( "file" );
        }

        m_file = file;

        // The file's timestamp at load time is the baseline that isModified compares against.
        setLastModified( file.lastModified() );
    }

    public File getFile()
    {
        return m_file;
    }

    public boolean isModified()
    {
        // A deleted file also counts as modified. File.lastModified returns 0 for a missing file,
        // so the time check alone would not catch it.
        return m_lastModified < m_file.lastModified() || !m_file.exists();
    }
}
