package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.naming.java.EnvironmentDescriptor;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The model of a web application's <code>web.xml</code>: display name, context parameters,
 * servlets, servlet mappings, session configuration, MIME mappings and listeners. Its
 * <code>web-app</code> element is the environment (<code>env-entry</code>, <code>ejb-ref</code>,
 * <code>ejb-local-ref</code>, <code>resource-ref</code>) from which the application's
 * <code>java:</code> context is built.
 */
public class DeploymentDescriptor implements EnvironmentDescriptor
{
   public static final String CLASS = DeploymentDescriptor.class.getName();

   /**
    * Creates an empty descriptor.
    */
   public DeploymentDescriptor()
   {
      m_servlets = new ServletDescriptors(this);
      m_mappings = new ServletMappings(this);
   }

   /**
    * @param element the <code>web-app</code> element
    */
   public DeploymentDescriptor(Element element)
   {
      this();
      m_element = element;
      m_displayName = DomUtils.getTextFromTagName(element, "display-name");
      Vector children = DomUtils.getChildElements(element);
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         String tag = child.getTagName();
         if ("context-param".equals(tag))
         {
            String name = DomUtils.getTextFromTagName(child, "param-name");
            String value = DomUtils.getTextFromTagName(child, "param-value");
            if (name != null)
               m_contextParameters.put(name, value != null ? value : "");
         }
         else if ("servlet".equals(tag))
            m_servlets.put(new ServletDescriptor(this, child));
         else if ("servlet-mapping".equals(tag))
            m_mappings.put(new ServletMapping(this, child));
         else if ("session-config".equals(tag))
            m_sessionConfiguration = new SessionConfiguration(child);
         else if ("mime-mapping".equals(tag))
         {
            String extension = DomUtils.getTextFromTagName(child, "extension");
            String type = DomUtils.getTextFromTagName(child, "mime-type");
            if (extension != null && type != null)
               m_mimeMappings.put(extension, type);
         }
         else if ("listener".equals(tag))
         {
            String listener = DomUtils.getTextFromTagName(child, "listener-class");
            if (listener != null)
               m_listeners.add(listener);
         }
      }
   }

   /**
    * Reads a <code>web.xml</code> without loading its DTD.
    *
    * @param in the bytes of the descriptor
    * @return the descriptor
    * @throws Exception if the bytes are not a descriptor
    */
   public static DeploymentDescriptor parse(InputStream in) throws Exception
   {
      return new DeploymentDescriptor(DomUtils.parse(in).getDocumentElement());
   }

   /**
    * @return the <code>web-app</code> element, or null for an empty descriptor
    */
   public Element getEnvironmentElement()
   {
      return m_element;
   }

   /**
    * @return the display name, or null
    */
   public String getDisplayName()
   {
      return m_displayName;
   }

   /**
    * @return the context parameters, names to values
    */
   public Hashtable getContextParameters()
   {
      return m_contextParameters;
   }

   /**
    * @return the servlets
    */
   public ServletDescriptors getServletDescriptors()
   {
      return m_servlets;
   }

   /**
    * @return the servlet mappings
    */
   public ServletMappings getServletMappings()
   {
      return m_mappings;
   }

   /**
    * @return the session configuration, or null if there is none
    */
   public SessionConfiguration getSessionConfiguration()
   {
      return m_sessionConfiguration;
   }

   /**
    * @return the MIME mappings, extensions to types
    */
   public Hashtable getMimeMappings()
   {
      return m_mimeMappings;
   }

   /**
    * @return the class names of the listeners
    */
   public Vector getListeners()
   {
      return m_listeners;
   }

   private Element m_element;
   private String m_displayName;
   private Hashtable m_contextParameters = new Hashtable();
   private ServletDescriptors m_servlets;
   private ServletMappings m_mappings;
   private SessionConfiguration m_sessionConfiguration;
   private Hashtable m_mimeMappings = new Hashtable();
   private Vector m_listeners = new Vector();
}
