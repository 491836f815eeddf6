package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mwlabs.j2ee.containers.naming.java.EnvironmentDescriptor;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the descriptors of all kinds of beans share: the bean's name, its run-as identity and its
 * environment (read by {@link com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory}).
 */
public abstract class DeploymentDescriptorCommon implements Serializable, EnvironmentDescriptor
{
   public static final String CLASS = DeploymentDescriptorCommon.class.getName();

   /**
    * @return the ejb-name
    */
   public String getEjbName()
   {
      return m_ejbName;
   }

   /**
    * @param ejbName the ejb-name
    */
   public void setEjbName(String ejbName)
   {
      m_ejbName = ejbName;
   }

   /**
    * @return true if the bean runs as a role of its own
    */
   public boolean isRunAs()
   {
      return m_runAs;
   }

   /**
    * @param runAs true if the bean runs as a role of its own
    */
   public void setRunAs(boolean runAs)
   {
      m_runAs = runAs;
   }

   /**
    * @return the role the bean runs as, or null
    */
   public String getRunAsRoleName()
   {
      return m_runAsRoleName;
   }

   /**
    * @param roleName the role the bean runs as
    */
   public void setRunAsRoleName(String roleName)
   {
      m_runAsRoleName = roleName;
   }

   /**
    * Keeps the bean's element, whose env-entry, ejb-ref, ejb-local-ref, resource-ref and
    * resource-env-ref children make its <code>java:comp/env</code>.
    *
    * @param beanElement the bean's element of ejb-jar.xml
    * @throws CannotCreateDescriptorException if the node is not an element
    */
   public void setupJndiEnvironment(Node beanElement) throws CannotCreateDescriptorException
   {
      if (!(beanElement instanceof Element))
         throw new CannotCreateDescriptorException(String.valueOf(beanElement));
      m_environment = (Element)beanElement;
   }

   public Element getEnvironmentElement()
   {
      return m_environment;
   }

   private String m_ejbName;
   private boolean m_runAs;
   private String m_runAsRoleName;
   private transient Element m_environment;
}
