package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.HPDeploymentDescriptor;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * WebApplicationConfiguration implementation which delegates like HP DDs.
 */
 public class DelegatingWebApplicationConfiguration 
 implements WebApplicationConfiguration 
 {
 	private static final String CLASS = DelegatingWebApplicationConfiguration.class.getName();
 	private static final String MESSAGE_DEFAULTING_ENCODING = "defaultingEncoding";
 	private static final String MESSAGE_OVERRIDING_ENCODING = "overridingEncoding";
 	private static final String MESSAGE_DEFAULTING_TEMP = "defaultingTemp";
 	private static final String MESSAGE_INVALID_TEMP = "invalidTemp";
 	private static final String MESSAGE_OVERRIDING_TEMP = "overridingTemp";
 	private static final String MESSAGE_ADD_COMMON_SERVLET = "addCommonServlet";
 	private static final String MESSAGE_OVERRIDING_COMMON_SERVLET = "overridingCommonServlet";
 	private static final String MESSAGE_LOADING = "loading";
 	private static final String MESSAGE_FINISHED_LOADING = "finishedLoading";
 	private static final String MESSAGE_OVERRIDE_COMMON_MAPPING = "overrideCommonMapping";

 	/** The parent webapp configuration */
 	protected WebApplicationConfiguration	m_parent;
 	/** The hpdd descriptor to coordinate with the parent and expose */
 	protected HPDeploymentDescriptor 		m_hpdd;
	/** The channel this class writes to */
	protected LogChannel 					m_channel;
	/** The encoding to expose */
	protected String						m_encoding;
	/** The temp dir to expose */
	protected File							m_tempDir;
 	/** A list of ServletDescriptors */
 	protected Vector						m_descriptors;
 	/** A list of ServletMappings */		
 	protected Vector						m_mappings;
 	/** A flag for servlet reloading */
 	protected boolean						m_servletReloading;
 	
 	/**
 	 * Build the coordinated delegating hpdd with the parent and the new descriptor.
 	 */
 	public DelegatingWebApplicationConfiguration(WebApplicationConfiguration parent, HPDeploymentDescriptor hpdd, LogChannel channel)
 	{
 		// These fields must be set before init, because every init step reads m_hpdd, m_parent or
 		// m_channel.
 		m_parent = parent;
 		m_hpdd = hpdd;
 		setLogChannel(channel);
 		init();
 	}

	/**
	 * Initialize the delegation.
	 */
	protected void init()
	{
		m_channel.log( LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_LOADING, m_hpdd.getLocation());
		initInputCharacterEncoding();
		initTemporaryDirectory();
		initServletDescriptors();
		initServletMappings();
		initServletReloading();
		if (m_channel != null) m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_FINISHED_LOADING, m_hpdd.getLocation());			
	}
	
	/**
	 * Set the main channel for logging.
	 * 
	 * @param channel The channel to write to.
	 */
	public void setLogChannel(LogChannel channel)
	{
		m_channel = channel;
	}
	

	/**
	 * Initialize the input encoding. The HPDeploymentDescriptor is used to determine
	 * if an override value is present. If not, the encoding of the local parent is
	 * used.
	 */
	protected void initInputCharacterEncoding()
	{
		// A null or empty encoding in the hpdd means the parent's encoding is inherited.
		String encoding = m_hpdd.getWebContainer().getInputCharacterEncoding().getEncoding();
		String defaultEncoding = m_parent.getInputCharacterEncoding();
		if ((encoding != null) && (!(encoding.equals(""))))
			m_encoding = encoding;
		else
		{
			m_encoding = defaultEncoding;
			m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_DEFAULTING_ENCODING, defaultEncoding, getConfigurationLocation());
		}
	}
	
	/**
	 * Determine if a temp directory has been overridden. 
	 */
	protected void initTemporaryDirectory()
	{
		// A named directory that does not exist or is not a directory falls back to the parent's,
		// so an unusable override never takes effect.
		String tempDirName = m_hpdd.getWebContainer().getTemporaryDirectory().getTempDirectory();
		File tempDirObject = m_parent.getTemporaryDirectory();
		
		if ((tempDirName != null) && (!(tempDirName.equals(""))))
		{
			m_tempDir = new File(tempDirName);
			if (!m_tempDir.exists() || !m_tempDir.isDirectory())
			{
				m_tempDir = tempDirObject;
				m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_INVALID_TEMP, tempDirObject.getAbsolutePath(), tempDirName);
			}
		}
		else
		{
			m_tempDir = tempDirObject;
			m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_DEFAULTING_TEMP, tempDirObject.getAbsolutePath(), getConfigurationLocation());
		}
	}
	
	/**
	 * Adds unique servlet descriptors and allows the hpdd to override a shared version.
	 * 
	 * @see ServletDescriptor#getName()
	 */
	protected void initServletDescriptors()
	{
		// Descriptors are merged by servlet name, and an hpdd descriptor replaces a parent
		// descriptor with the same name. The result follows HashMap order, not document order.
		Vector servlets = new Vector(); // result
		HashMap map = new HashMap(); // descriptors keyed by servlet name
		
		Enumeration hpddServletDescriptors = m_hpdd.getWebContainer().getServletDescriptors().getServletDescriptors();
		// The descriptors are copied into Vectors for name checks, and fresh enumerations are
		// fetched below for iteration, because an Enumeration can be walked only once.
		Vector vectorHpdd = new Vector();
		while (hpddServletDescriptors.hasMoreElements()) vectorHpdd.add(hpddServletDescriptors.nextElement());
		
		
		Enumeration parentServletDescriptors = m_parent.getServletDescriptors();
		Vector vectorParent = new Vector();
		while (parentServletDescriptors.hasMoreElements()) vectorParent.add(parentServletDescriptors.nextElement());
		

		m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_ADD_COMMON_SERVLET, m_parent.getConfigurationLocation());
		Enumeration parentServlets = m_parent.getServletDescriptors();
		Enumeration hpddServlets = m_hpdd.getWebContainer().getServletDescriptors().getServletDescriptors();
		
		ServletDescriptor descriptor;
		boolean add;
		// A parent descriptor is kept only when no hpdd descriptor has the same name.
		while (parentServlets.hasMoreElements())
		{
			add = true;
			descriptor = (ServletDescriptor)(parentServlets.nextElement());
			for (int i=0; (i < vectorHpdd.size() && add); i++)
				if ( ((ServletDescriptor)(vectorHpdd.elementAt(i))).getName().equals(descriptor.getName()) == true ) add = false;
			
			if (add)
				map.put(descriptor.getName(), descriptor);
		}
		
		
		while (hpddServlets.hasMoreElements())
		{
			add = true;
			descriptor = (ServletDescriptor)(hpddServlets.nextElement());
			for (int j=0; j < vectorParent.size() && add; j++)
				if ( ((ServletDescriptor)vectorParent.elementAt(j)).getName().equals(descriptor.getName()) == true ) add = false;
			
			// Both branches store the descriptor, so every hpdd descriptor ends up in the result;
			// the else branch only adds the override log.
			if (add)	
				map.put(descriptor.getName(), descriptor);
			else 
			{
				map.put(descriptor.getName(), descriptor);
				m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_OVERRIDING_COMMON_SERVLET, descriptor.getName(), m_parent.getConfigurationLocation() , getConfigurationLocation());	
			}
		}
		
		for (Iterator i=map.values().iterator(); i.hasNext();)
			servlets.add(i.next());
		
		m_descriptors = servlets;
	}
	
	
	/**
	 * Mappings are merged by URL pattern, and an hpdd mapping replaces the parent's mapping for
	 * the same pattern and logs the override. Order is not preserved.
	 */
	protected void initServletMappings()
	{
		Vector mappings = new Vector();
		HashMap mappingsByPattern = new HashMap();

		Enumeration hpddMappings = m_hpdd.getWebContainer().getServletMappings().getServletMappings();
		Enumeration parentMappings = m_parent.getServletMappings();
		ServletMapping testMapping;
		
		while (parentMappings.hasMoreElements())
		{
			testMapping = (ServletMapping)(parentMappings.nextElement());
			mappingsByPattern.put(testMapping.getURLPattern(), testMapping);
		}
			
		
		while (hpddMappings.hasMoreElements())
		{
			testMapping = (ServletMapping)(hpddMappings.nextElement());
			ServletMapping old = (ServletMapping)mappingsByPattern.put(testMapping.getURLPattern(), testMapping);
			if (old != null && m_channel != null) m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_OVERRIDE_COMMON_MAPPING, old.getURLPattern(),  old.getName(),  m_parent.getConfigurationLocation() , getConfigurationLocation());
		}
		
		for (Iterator i=mappingsByPattern.values().iterator(); i.hasNext();)
			mappings.add(i.next());
		
		m_mappings = mappings;
	}
	
	/**
	 * Initialize the servlet reloading setting.
	 */
	protected void initServletReloading()
	{
		// When the hpdd has no reloading element, the parent's setting is inherited.
		if ( m_hpdd.getWebContainer().getServletReloading() != null )
			m_servletReloading = m_hpdd.getWebContainer().getServletReloading().isEnabled();
		else 
			m_servletReloading = m_parent.isServletReloading();
	}
	
	/**
	 * Return the input character encoding value.
	 * 
	 * @return The character encoding value.
	 */
	public String getInputCharacterEncoding()
	{
		return m_encoding;
	}
	
	/**
	 * Return the temporary directory.
	 * 
	 * @return Java File object.
	 */
	public File getTemporaryDirectory()
	{
		return m_tempDir;
	}
	
	/**
	 * Each call returns a new enumeration over the merged list.
	 */
	public Enumeration getServletDescriptors()
	{
		return (m_descriptors.elements());
	}
		
	public Enumeration getServletMappings()
	{
		return (m_mappings.elements());
	}
	
	/**
	 * @return The URL location of the deployment descriptor file.
	 */
	public URL getConfigurationLocation()
	{
		// This is the location of this hpdd, not of the parent configuration.
		return m_hpdd.getLocation();
	}
	
	public boolean isServletReloading()
	{
		return m_servletReloading;
	}
 }
