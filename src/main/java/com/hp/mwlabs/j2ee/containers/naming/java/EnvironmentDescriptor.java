package com.hp.mwlabs.j2ee.containers.naming.java;

import org.w3c.dom.Element;

/**
 * The side of a deployment descriptor that {@link J2EEContextFactory} reads: the element whose
 * direct children <code>env-entry</code>, <code>ejb-ref</code>, <code>ejb-local-ref</code>,
 * <code>resource-ref</code> and <code>resource-env-ref</code> describe a component's
 * environment (a <code>session</code>, <code>entity</code> or <code>message-driven</code>
 * element of ejb-jar.xml, the <code>web-app</code> element of web.xml, the
 * <code>application-client</code> element of application-client.xml).
 */
public interface EnvironmentDescriptor
{
   /**
    * @return the element that holds the environment, or null if there is none
    */
   public Element getEnvironmentElement();
}
