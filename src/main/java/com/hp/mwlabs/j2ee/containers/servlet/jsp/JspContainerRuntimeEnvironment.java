package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import org.xml.sax.EntityResolver;

/**
 * What the container gives the JSP engine (context attribute
 * <code>com.hp.servlet.jsp.runtime</code>).
 */
public interface JspContainerRuntimeEnvironment
{
   public static final String CLASS = JspContainerRuntimeEnvironment.class.getName();

   /**
    * @return the resolver of the DTDs of tag library descriptors, or null
    */
   public EntityResolver getEntityResolver();
}
