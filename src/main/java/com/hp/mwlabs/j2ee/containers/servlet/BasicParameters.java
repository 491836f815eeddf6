package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Store for request parameters and query string information.
 *
 * <p>BasicParameters are stored in a tree structure. Lookup of parameter values 
 * starts with the current level and propagates up to the parent level. This allows
 * values to be accessed without having to know which level they have been added to.
 */
public class BasicParameters
implements Serializable
{
	/** The name of the class. */
	public static final String CLASS = BasicParameters.class.getName();
	
	private BasicParameters m_parent;
	/**
	 * Each value is a String for a single value or a Vector of Strings once a name is added more
	 * than once.
	 */
	private Hashtable m_parameters;
	
	/**
	 * Constructor for making the current object part of a parameter tree.
	 *
	 * @param parent The parent parameters instance.
	 */
	public BasicParameters(BasicParameters parent)
	{
		super();
		m_parent = parent;
		m_parameters = new Hashtable();
	}
	
	/**
	 * Default constructor for creating a single element parameter tree.
	 */
	public BasicParameters()
	{
		this(null);
	}
	
	/**
	 * Return the parent parameters object.
	 *
	 * @return The parent object or <code>null</code> if there is no parent.
	 */
	public BasicParameters getParent()
	{
		return m_parent;
	}
	
	/**
	 * Add the parameter with its value.
	 *
	 * @param name The name of the parameter.
	 * @param value The value of the parameter.
	 *
	 */
	public void setParameter(String name, String value)
	{
		// A null value removes the name, so the parent's value for it becomes visible again.
		if (value != null) 
			m_parameters.put(name, value);
		else
			m_parameters.remove(name);
	}
		
	/**
	 * Add a parameter with its value. If the parameter already exists, the value
	 * is added to a list. Subsequent calls to <code>getParameter</code> return the
	 * first value added.
	 *
	 * @param name The name of the parameter.
	 * @param value The value of the parameter.
	 */
	public void addParameter(String name, String value)
	{
		// The first value is stored as a String and the second turns it into a Vector: adding a=1
		// then a=2 stores [1, 2], and getParameter returns "1".
		Object o = m_parameters.get(name);
		if (o instanceof String)
		{
			Vector values = new Vector(3, 1);
			values.add(o);
			values.add(value);
			m_parameters.put(name, values);
		}
		else if (o instanceof Vector)
			((Vector)o).add(value);
		else
			m_parameters.put(name, value);	
	}
	
	/**
	 * Return the value of a parameter.
	 *
	 * @param name The name of the parameter to lookup.
	 * @return The value of the parameter or null if the parameter doesn't exist.
	 */
	public String getParameter(String name)
	{
		String result = null;
		Object o = m_parameters.get(name);
		
		// A value at this level hides the parent's; the parent is asked only when the name is
		// absent here.
		if (o instanceof String)
			result = (String) o;
		else if (o instanceof Vector)
			result = (String)(((Vector)o).get(0));
		else if (m_parent != null)
			result = m_parent.getParameter(name);
		
		return result;
	}
	
	/**
	 * Return a flag indicating if a parameter has been set.
	 *
	 * @param name The name of the parameter to lookup.
	 * @return <code>true</code> if the named parameter exists.
	 */
	public boolean hasParameter(String name)
	{
		boolean has = m_parameters.containsKey(name);
		if (has == false && m_parent != null)
			has = m_parent.hasParameter(name);
		
		return has;
	}
	
	/**
	 * Return a <code>Map</code> of parameters.
	 */
	 public Map getParameterMap()
	 {
	 	// Holds one value per name, the first one, with local values shadowing the parent's.
	 	HashMap map = new HashMap();
	 	Enumeration names = getParameterNames();
	 	String name;
	 	String value;
	 	while(names.hasMoreElements())
	 	{
	 		name = (String)names.nextElement();
	 		value = getParameter(name);
	 		if (value != null)
	 			map.put(name, value);
	 	}
	 		
	 	return map;
	 }
	 
	/**
	 * Return an enumeration of the parameter names.
	 *
	 * @return A list of String names.
	 */
	public Enumeration getParameterNames()
	{
		Enumeration result = null;
		
		// Local names come first, followed by parent names not already present. With this level
		// empty the parent's enumeration is returned as is, and when no level above holds a name
		// only local keys are returned.
		if (m_parent != null)
		{
			if (size() > 0)
			{
				result = m_parameters.keys();
				Enumeration parentEnum = m_parent.getParameterNames();
				if (parentEnum.hasMoreElements())
				{
					Vector v = new Vector(size() + m_parent.size());
					while(result.hasMoreElements())
						v.add(result.nextElement());
					
					Object nextElement;
					while(parentEnum.hasMoreElements())
					{
						nextElement = parentEnum.nextElement();
						if ( !v.contains(nextElement) ) 
							v.add(nextElement);
					}
					
					result = v.elements();
				}
			}
			else
				result = m_parent.getParameterNames();
		}
		else
			result = m_parameters.keys();
		
		return result;
	}
	
	/**
	 * Return an array of all of the values with the given name.
	 *
	 * @param name The name of the parameter to lookup.
	 * @return The array of values or null if the name doesn't exist.
	 */
	public String[] getParameterValues(String name)
	{
		// Local values come before parent values: local [x, y] and parent [z] give [x, y, z]. The
		// result is null only when no level has the name.
		String[] results = null;
		String[] parentResults;
		
		if (m_parent != null)
			parentResults = m_parent.getParameterValues(name);
		else
			parentResults = null;
		
		Object local = m_parameters.get(name);
		if (local instanceof String)
		{
			if (parentResults != null)
			{
				results = new String[parentResults.length + 1];
				results[0] = (String) local;
				for (int i = 0; i < parentResults.length; i++)
					results[i+1] = parentResults[i];
			}
			else
			{
				results = new String[1];
				results[0] = (String) local;
			}
		}
		else if (local instanceof Vector)
		{
			Vector v = (Vector) local;
			if (parentResults == null)
			{
				results = new String[v.size()];
				for (int i = 0; i < results.length; i++)
					results[i] = (String) v.get(i);
			}
			else
			{
				results = new String[v.size() + parentResults.length];
				int i;
				for (i = 0; i < v.size(); i++)
					results[i] = (String) v.get(i);
				
				for (int j = 0; j < parentResults.length; j++)
					results[i+j] = parentResults[j];
			}
			
		}
		
		if ((local == null) && (parentResults != null))
			results = parentResults;
		
		// null if the Parameter doesnt exist
		return results;
	}
	
	/**
	 * Parse the contents of the query string and add it to the internal parameter list.
	 * 
	 * @param queryString The URI query string vlue.
	 */
	public void processQueryString(String queryString)
	{
		processQueryString(queryString, "ISO-8859-1");
	}
	
	/**
	 * Parse the contents of the query string and add it to the internal parameter list.
	 * 
	 * @param queryString The URI query string value.
	 * @param charset the server character set of the processing environment.
	 */
	public void processQueryString(String queryString, String charset)
	{
		// default to ISO-8859-1 when no charset is given
		if (charset == null) charset = "ISO-8859-1";
		
		// StringTokenizer skips empty segments, so "a=1&&b=2" yields two parameters.
		StringTokenizer tokens = new StringTokenizer(queryString.trim(), "&");
		String token;
		String name;
		String value;
		while (tokens.hasMoreTokens())
		{
			token = tokens.nextToken().trim();
			int index = token.indexOf('=');
			// A token without '=', or one starting with it, becomes a name with value "": "flag"
			// gives name "flag", and "=v" gives name "=v".
			if (index > 0)
			{
				name = token.substring(0, index);
				value = token.substring(index + 1);
			}
			else
			{
				name = token;
				value = "";
			}
			// Repeated names accumulate through addParameter, so "a=1&a=2" gives two values.
			addParameter(convertEscapedChars(name, charset), convertEscapedChars(value, charset));
		}
	}
	
	/**
	 * Return any URI escaped characters converted back into their ascii forms.
	 *
	 * @param string The string to parse for escape characters.
	 * @param charset the server charset.
	 * @return The unescaped string.
	 */
	private String convertEscapedChars(String string, String charset)
	{
		// Strings with no '+' or '%' need no decoding and are returned unchanged.
		if ((string.indexOf('+') < 0) && (string.indexOf('%') < 0)) return string;
		
		int index = 0;
		byte[] data = new byte[string.length()];
		try
		{
			char ch;
			int ignoredCharCount = 0;
			for (int i = 0, length = string.length(); i < length; i++)
			{
				ch = string.charAt(i);
				switch (ch)
				{
					case '+':
						ch = ' ';
						break;
					case '%':
						// An escape needs two characters after the '%'; "%41" becomes the single
						// byte 0x41, while a truncated or non-hex escape keeps the '%' as a
						// literal.
						if (i + 2 < length)
						{
							try
							{
								ch = (char)(Integer.parseInt(string.substring(i+1, i+3), 16));
								i += 2;
								// Each decoded escape consumes three characters but writes one
								// byte; the count is used below to trim the buffer.
								ignoredCharCount++;
							}
							catch (NumberFormatException ignore) {}
						}
				}
				// Only the low 8 bits of each character are kept, so characters above 255 are not
				// preserved.
				data[index++] = (byte)(ch & 255);
			}
			
			byte[] tempData = data;
			if (ignoredCharCount > 0)
			{
				// The output length is the input length minus two per escape: "a%20b" has 5
				// characters and decodes to 3 bytes.
				tempData = new byte[string.length() - (ignoredCharCount * 2)];
				System.arraycopy(data, 0, tempData, 0, string.length() - (ignoredCharCount * 2));
			}
			
			string = new String(tempData, charset);
		}
		catch (UnsupportedEncodingException ex)
		{
			// An unsupported charset falls back to ISO-8859-1.
			try
			{
				string = new String(data, 0, index, "ISO-8859-1");
			}
			catch (UnsupportedEncodingException ex1)
			{
				string = "";
			}
		}
		catch (IOException ex)
		{
			string = "";
		}
		
		return string;
	}
	
	/**
	 * Clear all of the parameters from this instance. This does NOT propagate to 
	 * the children.
	 */
	public void clear()
	{
		// Only this level is cleared; the parent's values stay visible through lookups.
		m_parameters.clear();
	}
	
	/**
	 * Return the number of parameters held by this instance.
	 *
	 * @return The number of parameters.
	 */
	public int size()
	{
		return m_parameters.size();
	}
	
	/**
	 * Provides access to the underlying Hashtable for subclasses.
	 * 
	 * @return The parameter store hash table.
	 */
	protected Hashtable getParameterStore()
	{
		return m_parameters;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getName());
		buffer.append("[parent=").append(m_parent);
		buffer.append(", parameters=").append(getParameterStore());
		buffer.append("]");
		return buffer.toString();
	}
}
