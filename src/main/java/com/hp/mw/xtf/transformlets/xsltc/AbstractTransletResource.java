package com.hp.mw.xtf.transformlets.xsltc;

import com.hp.mw.xtf.util.file.XMLResourceFile;
import com.hp.mwlabs.common.lang.GenericClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.xalan.xsltc.Translet;

public abstract class AbstractTransletResource extends XMLResourceFile {
	
	private ResourceBundle m_rb = ResourceBundle.getBundle("com.hp.mw.xtf.transformlets.xsltc.AbstractTransletResourceI18N");
	
	protected static final String VERSION_STRING = "_VERSION";
	
	protected Translet  m_translet = null;
	protected String    m_destDirectory = null;
	protected String    m_packageName = null;
	protected String    m_baseClassName = null;
	
	/**
	 * Starts at -1 so the first compile produces version 0: base "style" gives class
	 * "style_VERSION0", then "style_VERSION1" after a change. A class loader returns an already
	 * loaded class for a repeated name, so each recompile needs a fresh name.
	 */
	private   long      m_version = -1;
	private   GenericClassLoader m_transletClassLoader = null;
	

	public AbstractTransletResource(String absoluteURI, String destDirectory, String packageName, String baseClassName) {
		
		super(absoluteURI);

		// Set up instance variables
		m_destDirectory = destDirectory;
		m_packageName   = packageName;
		m_baseClassName = baseClassName;
		
		// Create destination directory
		File ftmp = new File(m_destDirectory);
		ftmp.mkdirs();
		// A failed mkdirs is only reported; construction continues.
		if (!ftmp.exists()) {
			Object[] arguments = { m_destDirectory };
			System.out.println(MessageFormat.format(m_rb.getString("errors.failedToCreateTransletDestDir"), arguments));
		}

		// Create class loader
		try {
			// Parent is this class's loader, so translets can resolve classes through delegation;
			// compiled classes are looked up in the destination directory.
			m_transletClassLoader = new GenericClassLoader(this.getClass().getClassLoader());
			m_transletClassLoader.addDirectory(m_destDirectory);
		} catch (FileNotFoundException e1) {
			System.out.println("FileNotFoundException: " + e1.getMessage());
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			System.out.println("MalformedURLException: " + e1.getMessage());
			e1.printStackTrace();
		}
	}


	/**
	 * Returns the translet (a compiled version of the xsl).  Compiles the xsl only if the underlying 
	 * resource has been modified, or if no translet has been loaded yet.
	 * @return the Translet to use or null if compiling or loading the translet fails
	 */
	public Translet getTranslet() {
		// check for update and recompile if necessary
		if(!isModified() && m_translet != null)
			return m_translet;				 	
		
		// Update last modified timestamp
		m_lastModified = getLastModified();
		
		// Increment the version number
		m_version++;

		// Compile the xsl	
		if (!compile()) {
			// The timestamp and version have already advanced here, so while the resource stays
			// unchanged and an earlier translet is loaded, that translet keeps being returned
			// instead of retrying.
			Object[] arguments = { this, m_urlString, m_destDirectory };
			System.out.println(MessageFormat.format(m_rb.getString("errors.compileFailed"), arguments));
			return null;
		}
		
		// Load the translet
		if (!loadTranslet()) {
			Object[] arguments = { this, m_destDirectory };
			System.out.println(MessageFormat.format(m_rb.getString("errors.failedToLoadTranslet"), arguments));
			return null;
		}
		
		// Return the translet
		return m_translet;
	}


	/**
	 * Must match the class name compile() writes into m_destDirectory under m_packageName.
	 */
	protected String getClassName() {
		return m_baseClassName + VERSION_STRING + m_version;
	}


	/**
	 * Implementations compile the xsl to the class named by getClassName() and return false on
	 * failure.
	 */
	abstract protected boolean compile();


	private boolean loadTranslet() {
		try {
			// newInstance requires a public no-argument constructor.
			m_translet = (Translet)m_transletClassLoader.loadClass(m_packageName + "." + getClassName()).newInstance();
			return true;
		} catch (ClassNotFoundException e) {
			System.out.println("ClassNotFoundException: " + e.getMessage());
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.out.println("InstantiationException: " + e.getMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.out.println("IllegalAccessException: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}


}
