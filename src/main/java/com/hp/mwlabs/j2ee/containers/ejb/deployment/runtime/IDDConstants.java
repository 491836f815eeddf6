package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

/**
 * Names of the deployment descriptor files of an ejb-jar.
 */
public interface IDDConstants
{
   public static final String EJB_JAR_XML = "META-INF/ejb-jar.xml";
   public static final String HP_EJB_JAR_XML = "META-INF/hp-ejb-jar.xml";
}
