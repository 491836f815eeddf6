package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;

/**
 * Per-application settings; the element types of the returned enumerations are not fixed by this
 * interface.
 */
public interface WebApplicationConfiguration {

	/**
	 * Get input character encoding
	 */
	public String getInputCharacterEncoding();

	/**
	 * Get temporary directory
	 */
	public File getTemporaryDirectory();

	/**
	 * Get servlet descriptors
	 */
	public Enumeration getServletDescriptors();

	/**
	 * Get servlet mappings
	 */
	public Enumeration getServletMappings();

	/**
	 * Get configuration URL
	 */
	public URL getConfigurationLocation();

	/**
	 * Checks if servlet reloading is enabled
	 */
	public boolean isServletReloading();

}
