package com.hp.mwlabs.j2ee.containers.servlet;

/**
 * Base descriptor of a class. 
 * <p>
 * The two main identifiers for loaded classes are the class name and the
 * last modification time of the class file.
 */
abstract public class ClassDescriptor
{
	/** The name of the class */
	private static final String CLASS = ClassDescriptor.class.getName();
	
	/** The fully qualified name of the class */
	protected String m_name;
	/** The last modified time and date of the class file */
	protected long m_lastModified;
	/** The binary data of the class file */
	protected byte[] m_data;
	
	/**
	 * Construct a new descriptor with the given name. The modification time will
	 * be initialized to -1 and the binary data to null to create an invalid descriptor.
	 * 
	 * @param name The name of the class this instance represents.
	 */
	public ClassDescriptor(String name)
	{
		// A time of -1 and null data mark a descriptor that has not been loaded; setLastModified
		// and setBytes fill them in.
		m_name = name;
		m_data = null;
		m_lastModified = -1;
	}	
	
	/**
	 * @return The name of the class this descriptor represents.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @return The last modified time of this descriptor.
	 */
	public long getLastModified()
	{
		return m_lastModified;
	}

	/**
	 * Set the last modified time.
	 * 
	 * @param lastModified The modification time to set.
	 */
	public void setLastModified(long lastModified)
	{
		m_lastModified = lastModified;
	}
	
	/**
	 * Set the byte data.
	 * 
	 * @param data The byte array for this instance.
	 */
	public void setBytes(byte[] data)
	{
		// The array is stored as given and getData returns that same array, so later changes made
		// by the caller show through.
		m_data = data;
	}
	
	/**
	 * @return The byte data for this descriptor.
	 */
	public byte[] getData()
	{
		return m_data;
	}
	
	/**
	 * Return a flag indicating if the data has changed for this class.
	 * 
	 * @return A boolean flag indicating if the data has been modified since
	 * 			the last load.
	 */
	abstract public boolean isModified();
}
