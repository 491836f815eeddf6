package com.hp.mw.xtf.transformlets.xsltc;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class manages the naming of the Java package and class identifier for a generated translet.
 * The package and identifier are both derived from the URL used to access the XSL.  The package
 * starts with the URL's protocol (e.g. "http") and the class name is derived from the URL's file name. 
 */
public class TransletNamer {

	// Protocols	
	public static String HTTP      = "http";
	public static String CLASSPATH = "classpath";
	public static String FILE      = "file";

	private String m_url = null;


	/**
	 * Must be called before getPackageName() or getClassName().
	 */
	public void setURL(String urlString) {
		m_url = urlString;
	}


	/**
	 * Return the package name for m_url based on an escaped URL string.
	 * @return package name
	 */
	public String getPackageName() {
		URL url = null;

		try {
			url = new URL(m_url);
		} catch (MalformedURLException e) {
			System.out.println(e.getMessage());
			return "misc";
		}

		String protocol = url.getProtocol();

		if (protocol.equals(HTTP)) {
			return packageNameForHTTP(url);
		} else if (protocol.equals(FILE)) {
			return packageNameForFILE(url);
		} else if (protocol.equals(CLASSPATH)) {
			return packageNameForCLASSPATH(url);
		} else {
			// Every other protocol shares this package, so only the class name tells them apart.
			return "misc";
		}

	}


	private String packageNameForHTTP(URL url) {
		// The package name is "http" with the host, port and file path appended
		StringBuffer sb = new StringBuffer(HTTP);

		// The host name is appended first
		String h = url.getHost();
		if (h != null) {
			sb.append(".");
			sb.append(h);
		}

		// The port number is appended next, if present
		String p = "" + url.getPort();
		// getPort() gives -1 when the URL has no explicit port.
		if (!p.equals("-1")) {
			sb.append(".");
			sb.append(p);
		}

		// The file path is treated next
		String fpath = getFilePath(url.getFile());
		String f = fpath.replace('/', '.');
		f = f.replace('\\', '.');
		// Drops the one dot left by a leading slash, so no empty package segment appears.
		if (f.startsWith(".")) {
			f = f.substring(1);
		}
		if (!(f.length() == 0)) {
			sb.append(".");
			sb.append(f);
		}

		// replace '-' with '_'
		return sb.toString().replace('-', '_');
	}


	private String packageNameForFILE(URL url) {
		// The package name is "file" with the host, port and file path appended
		StringBuffer sb = new StringBuffer(FILE);

		// The host name is appended first, if present
		String h = url.getHost();
		if (h != null && h.length() > 0) {
			sb.append(".");
			sb.append(h);
		}

		// The port number is appended next, if present
		String p = "" + url.getPort();
		if (!p.equals("-1")) {
			sb.append(".");
			sb.append(p);
		}

		// The file path is treated next
		String fpath = getFilePath(url.getFile());
		String f = fpath.replace('/', '.');
		f = f.replace('\\', '.');
		// Colons, such as those after a drive letter, become underscores: "file:/C:/xsl/a.xsl"
		// gives package "file.C_.xsl".
		f = f.replace(':', '_');
		if (f.startsWith(".")) {
			f = f.substring(1);
		}
		if (!(f.length() == 0)) {
			sb.append(".");
			sb.append(f);
		}

		// replace '-' with '_'
		return sb.toString().replace('-', '_');
	}


	private String packageNameForCLASSPATH(URL url) {
		// The package name is "classpath" with the host, port and file path appended
		StringBuffer sb = new StringBuffer(CLASSPATH);

		// The host name is appended first, if present
		String h = url.getHost();
		if (h != null && h.length() > 0) {
			sb.append(".");
			sb.append(h);
		}

		// The port number is appended next, if present
		String p = "" + url.getPort();
		if (!p.equals("-1")) {
			sb.append(".");
			sb.append(p);
		}

		// The file path is treated next
		String fpath = getFilePath(url.getFile());
		String f = fpath.replace('/', '.');
		f = f.replace('\\', '.');
		if (f.startsWith(".")) {
			f = f.substring(1);
		}
		if (!(f.length() == 0)) {
			sb.append(".");
			sb.append(f);
		}

		// replace '-' with '_'
		return sb.toString().replace('-', '_');
	}


	/** 
	 * Returns the class name derived from the file name of the URL used to 
	 * access the XSL.
	 * @return class name
	 */
	public String getClassName() {
		String fname = getFileName(m_url);
		// Only the last extension is dropped, so "a.b.xsl" gives "a.b".
		int i = fname.lastIndexOf('.');
		if (i > -1)
			fname = fname.substring(0, i);
		// replace '-' with '_'
		return fname.replace('-', '_');
	}


	private String getFileName(String f) {
		// Any fragment after '#' is ignored, and the split uses whichever of '/' or '\\' comes
		// last.
		int j = f.indexOf('#');
		if (j > -1) {
			f = f.substring(0, j);
		}

		int k = f.lastIndexOf('/');
		int m = f.lastIndexOf('\\');
		int i = (k > m) ? k : m;
		return f.substring(i + 1);
	}


	private String getFilePath(String f) {
		int j = f.indexOf('#');
		if (j > -1) {
			f = f.substring(0, j);
		}

		int k = f.lastIndexOf('/');
		int m = f.lastIndexOf('\\');
		int i = (k > m) ? k : m;
		// Excludes the final separator and the file name.
		return f.substring(0, i);
	}

}
