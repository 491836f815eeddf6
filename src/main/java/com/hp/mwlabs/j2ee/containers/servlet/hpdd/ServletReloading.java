package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Represents the <code>servlet-reloading</code> element in the
 * HP deployment descriptor.
 */
public class ServletReloading
{
    /** The fully qualified classname */
    private static final String CLASS = ServletReloading.class.getName();


    /** The name and default value for <code>attribute : enabled</code> */ 
    private static final String ATTR_ENABLED = "enabled";
    private static final String ATTR_ENABLED_DEFAULT = "false";

    /** The <code>attribute : enabled</code> represented in type boolean */
    protected boolean m_enabled;


    /**
     * Constructs the <code>ServletReloading</code> object initialized 
     * with the DOM element node parameter.
     *
     * @param element the DOM node to map to the object.
     */
    public ServletReloading(Element element)
    {
        // initialize is overridable and runs from the constructor, so an override executes before
        // any subclass field initializers have run.
        initialize(element);
    }


    /**
     * Initializes the element properties from the DOM <code>Element</code> node. 
     */
    protected void initialize(Element element)
    {
        // When the enabled attribute is missing, the string "false" is passed as the fallback, so
        // reloading stays off unless the attribute is given.
        setEnabled(DomUtils.getAttributeValue(element, ATTR_ENABLED, ATTR_ENABLED_DEFAULT));
    }


    /**
     * Sets the <code>attribute : enabled</code> from the string representation.
     */
    protected void setEnabled(String enabled) {
        // Boolean.valueOf yields true only for "true" in any letter case; any other text,
        // including null, gives false.
        m_enabled = Boolean.valueOf(enabled).booleanValue();
    }

    
    /**
     * Returns <code>true</code> if Servlet Reloading is enabled.
     * 
     * @return <code>true</code> when <code>servletReloading</code> is enabled, otherwise false.
     */
    public boolean isEnabled () {
        return m_enabled;
    }
}
