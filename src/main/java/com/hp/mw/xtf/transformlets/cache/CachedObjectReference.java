package com.hp.mw.xtf.transformlets.cache;

import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.util.xml.DOMUtils;

import org.w3c.dom.Node;

public class CachedObjectReference  {
	
	//////////
	// Fields
	//////////

	private Transformable m_transformableReference = null;
	private String        m_actionXMLString = null;
	private DOMUtils      m_DOMUtils = new DOMUtils();
	
	//////////////
	// Constructor
	//////////////

	public CachedObjectReference(Transformable transformable, String actionXMLString) {
		m_transformableReference = transformable;
		m_actionXMLString = actionXMLString;
	}
			

	////////
	// Methods
	////////

	/**
	 * Compares this object with the specified object for equality.  The result is true if and only if 
	 * the argument is not null, is a CachedObjectReference, and has an action XML string and a
	 * transformable reference equal to those of this object.
	 */

	public boolean equals(Object object) {
		if(object == null) return false;
		// Matching on class name means a subclass instance never equals a parent-class instance,
		// and the cast below only runs once the names match.
		if(object.getClass().getName().equals(this.getClass().getName())) {
			CachedObjectReference toCompare = (CachedObjectReference)object;
			if(!(m_actionXMLString).equals(toCompare.m_actionXMLString)) return false;
			
			return equals(m_transformableReference, toCompare.m_transformableReference); 
		}
		return false;
	}
	
	/**
	 * Returns a hash code consistent with equals: references that are equal have the same action
	 * XML string.
	 */
	public int hashCode() {
		return m_actionXMLString == null ? 0 : m_actionXMLString.hashCode();
	}
	
	/**
	 * Compares DOM trees when both sides offer a node, otherwise their string forms; if either
	 * string is also null the two count as unequal.
	 */
	public boolean equals(Transformable transformable1, Transformable transformable2) {
		
		Node node1 = transformable1.requestNode();
		Node node2 = transformable2.requestNode();
		if (node1 != null && node2 != null) {
			return m_DOMUtils.compare(node1, node2);
		}
		else {
			String string1 = transformable1.demandString();
			String string2 = transformable2.demandString();
			if (string1 != null && string2 != null) {
				return string1.equals(string2);
			}			
		} 
		return false;
	}
	
	
}
