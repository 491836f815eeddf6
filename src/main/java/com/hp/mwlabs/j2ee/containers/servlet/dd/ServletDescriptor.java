package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A <code>servlet</code> element: name, class (or JSP file), init parameters, load-on-startup
 * and security role references.
 */
public class ServletDescriptor
{
   public static final String CLASS = ServletDescriptor.class.getName();

   /**
    * @param descriptor the deployment descriptor the servlet belongs to
    * @param element the <code>servlet</code> element
    */
   public ServletDescriptor(DeploymentDescriptor descriptor, Element element)
   {
      m_descriptor = descriptor;
      m_name = DomUtils.getTextFromTagName(element, "servlet-name");
      m_className = DomUtils.getTextFromTagName(element, "servlet-class");
      m_jspFile = DomUtils.getTextFromTagName(element, "jsp-file");
      String load = DomUtils.getTextFromTagName(element, "load-on-startup");
      try
      {
         m_loadOnStartup = load != null && load.length() > 0 ? Integer.parseInt(load) : -1;
      }
      catch (NumberFormatException e)
      {
         m_loadOnStartup = 0;
      }
      Vector children = DomUtils.getChildElements(element);
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         if ("init-param".equals(child.getTagName()))
         {
            String name = DomUtils.getTextFromTagName(child, "param-name");
            String value = DomUtils.getTextFromTagName(child, "param-value");
            if (name != null)
               m_initParameters.put(name, value != null ? value : "");
         }
         else if ("security-role-ref".equals(child.getTagName()))
            m_roleReferences.add(new SecurityRoleReference(child));
      }
   }

   /**
    * @return the deployment descriptor the servlet belongs to
    */
   public DeploymentDescriptor getDeploymentDescriptor()
   {
      return m_descriptor;
   }

   /**
    * @return the servlet name
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * @return the servlet class, or null for a JSP file
    */
   public String getClassName()
   {
      return m_className;
   }

   /**
    * @return the JSP file, or null
    */
   public String getJspFile()
   {
      return m_jspFile;
   }

   /**
    * @return the init parameters, names to values
    */
   public Hashtable getInitParameters()
   {
      return m_initParameters;
   }

   /**
    * @return the load-on-startup order; negative if the servlet loads on its first request
    */
   public int getLoadOnStartup()
   {
      return m_loadOnStartup;
   }

   /**
    * @return the security role references of the servlet
    */
   public SecurityRoleReferences getSecurityRoleReferences()
   {
      return m_roleReferences;
   }

   private DeploymentDescriptor m_descriptor;
   private String m_name;
   private String m_className;
   private String m_jspFile;
   private int m_loadOnStartup;
   private Hashtable m_initParameters = new Hashtable();
   private SecurityRoleReferences m_roleReferences = new SecurityRoleReferences();
}
