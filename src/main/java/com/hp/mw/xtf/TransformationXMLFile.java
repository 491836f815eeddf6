package com.hp.mw.xtf;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.xtf.logging.Logger;
import com.hp.mw.xtf.util.file.XMLResourceFile;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A transformation file, read again when it changes. Its root holds:
 * <ul>
 * <li><code>transformlet name= className=</code>: a step type run by a {@link Transformlet}, which
 * gets this element to set itself up;</li>
 * <li><code>transformationType name= className= method=</code>: a step type run by a public
 * method of a new instance of the class, taking the Transformable and the TransformationContext;</li>
 * <li><code>transformation name=</code> with a <code>chain</code> of <code>step</code>s. A step's
 * <code>type</code> is <code>identity</code>, a transformlet or a transformation type; a step
 * without one, such as <code>&lt;step sheetName="main"/&gt;</code>, is run by the transformlet
 * named <code>xsl</code>. The step's attributes and its <code>input name= value=</code> children
 * are its input parameters.</li>
 * </ul>
 * Classes are loaded by the context class loader of the thread that reads the file.
 */
public class TransformationXMLFile extends XMLResourceFile
{
   public static final String CLASS = TransformationXMLFile.class.getName();
   public static final String IDENTITY = "identity";
   public static final String XSL = "xsl";

   /**
    * @param name a URL, a resource of the thread's context class loader, or a path
    * @param logger where to write messages
    */
   TransformationXMLFile(String name, Logger logger)
   {
      super(locate(name));
      m_logger = logger;
   }

   private static String locate(String name)
   {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      URL resource = name.length() == 0 || name.indexOf(':') > 0 || loader == null ? null : loader.getResource(name);
      return resource == null ? name : resource.toString();
   }

   /**
    * @param name the name of a transformation
    * @return its steps (each the Hashtable of its input parameters), or null if there is none
    */
   synchronized List getChain(String name)
   {
      if (m_urlString.length() > 0 && isModified())
         load(getDocument());
      return name == null ? null : (List)m_chains.get(name);
   }

   /**
    * Runs one step.
    *
    * @param t the input of the step
    * @param context the call, whose input parameters are those of the step
    * @return the output of the step, or null if it aborts the transformation
    */
   Transformable runStep(Transformable t, TransformationContext context)
   {
      String type = context.getInputParameter("type");
      if (type == null)
         type = XSL;
      if (IDENTITY.equals(type))
         return t;
      Transformlet transformlet = (Transformlet)m_transformlets.get(type);
      if (transformlet != null)
         return transformlet.transform(t, context);
      Method method = (Method)m_types.get(type);
      try
      {
         if (method != null)
            return (Transformable)method.invoke(method.getDeclaringClass().newInstance(), new Object[] { t, context });
         m_logger.log(LogConstants.LOG_LEVEL_ERROR, ResourceManager.formatString(CLASS, "unknownType", type));
      }
      catch (Exception e)
      {
         m_logger.log(LogConstants.LOG_LEVEL_ERROR, ResourceManager.formatString(CLASS, "stepFailed", "stepFailed", type, e.getCause() != null ? e.getCause() : e));
      }
      return null;
   }

   /**
    * Replaces the definitions with those of a document; the transformlets of the old ones are
    * destroyed.
    */
   private void load(Document document)
   {
      for (Enumeration e = m_transformlets.elements(); e.hasMoreElements();)
         ((Transformlet)e.nextElement()).destroy();
      m_transformlets = new Hashtable();
      m_types = new Hashtable();
      m_chains = new Hashtable();
      Vector children = document != null ? DomUtils.getChildElements(document.getDocumentElement()) : new Vector();
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      for (int i = 0; i < children.size(); i++)
      {
         Element child = (Element)children.get(i);
         String name = child.getAttribute("name");
         try
         {
            if ("transformlet".equals(child.getTagName()))
            {
               Transformlet transformlet = (Transformlet)Class.forName(child.getAttribute("className"), true, loader).newInstance();
               transformlet.init(child, m_logger);
               m_transformlets.put(name, transformlet);
            }
            else if ("transformationType".equals(child.getTagName()))
               m_types.put(name, Class.forName(child.getAttribute("className"), true, loader).getMethod(child.getAttribute("method"), new Class[] { Transformable.class, TransformationContext.class }));
            else if ("transformation".equals(child.getTagName()))
               m_chains.put(name, readChain(child));
         }
         catch (Exception e)
         {
            m_logger.log(LogConstants.LOG_LEVEL_ERROR, ResourceManager.formatString(CLASS, "notLoaded", "notLoaded", name, e));
         }
      }
   }

   private static List readChain(Element transformation)
   {
      List chain = new ArrayList();
      Element element = DomUtils.getFirstChildElementByTagName(transformation, "chain");
      Vector steps = element != null ? DomUtils.getChildElements(element) : new Vector();
      for (int i = 0; i < steps.size(); i++)
      {
         Element step = (Element)steps.get(i);
         Hashtable inputs = new Hashtable();
         NamedNodeMap attributes = step.getAttributes();
         for (int j = 0; j < attributes.getLength(); j++)
            inputs.put(((Attr)attributes.item(j)).getName(), ((Attr)attributes.item(j)).getValue());
         Vector children = DomUtils.getChildElements(step);
         for (int j = 0; j < children.size(); j++)
         {
            Element input = (Element)children.get(j);
            inputs.put(input.getAttribute("name"), input.getAttribute("value"));
         }
         chain.add(inputs);
      }
      return chain;
   }

   private Logger m_logger;
   private Hashtable m_transformlets = new Hashtable();
   private Hashtable m_types = new Hashtable();
   private Hashtable m_chains = new Hashtable();
}
