package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import com.hp.mw.common.util.ResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps the output document of a persistence request to objects: one instance of the output
 * class for each element named as the root element, filled through its
 * {@link IVXMLFormat#fromNode(Node)}.
 */
public class XMLOutputHandler
{
   public static final String CLASS = XMLOutputHandler.class.getName();

   /**
    * @param outputClass the class of the objects made; it implements {@link IVXMLFormat} and
    *    has a public no-argument constructor
    */
   public void setOutputClass(Class outputClass)
   {
      m_outputClass = outputClass;
   }

   /**
    * @param bean the template of the request: its class is the output class where none is set,
    *    and its document type is given to each object made
    */
   public void setBean(IVXMLFormat bean)
   {
      m_bean = bean;
   }

   /**
    * @param rootElement the name of the elements that each hold one object; null takes each
    *    child element of the document's root
    */
   public void setRootElement(String rootElement)
   {
      m_rootElement = rootElement;
   }

   /**
    * @param out the output document
    * @param into the collection the objects are added to
    * @return the collection
    * @throws PersistenceException if the output class is not valid or cannot be instantiated
    */
   public Collection handleDocument(Document out, Collection into) throws PersistenceException
   {
      Class outputClass = m_outputClass;
      if (outputClass == null && m_bean != null)
         outputClass = m_bean.getClass();
      if (outputClass == null || !IVXMLFormat.class.isAssignableFrom(outputClass))
      {
         throw new PersistenceException(ResourceManager.formatString(CLASS, "invalidOutputClass",
            "The output class {0} does not implement IVXMLFormat", outputClass));
      }
      String docType = m_bean != null ? m_bean.getDocType() : null;
      List nodes = getObjectElements(out);
      for (int i = 0; i < nodes.size(); i++)
      {
         IVXMLFormat object;
         try
         {
            object = (IVXMLFormat)outputClass.getConstructor(new Class[0])
               .newInstance(new Object[0]);
         }
         catch (Exception e)
         {
            throw new PersistenceException(ResourceManager.formatString(CLASS,
               "cannotInstantiate", "Cannot make an instance of {0}: {1}", outputClass.getName(),
               e.toString()));
         }
         object.fromNode((Node)nodes.get(i));
         if (docType != null)
            object.setDocType(docType);
         into.add(object);
      }
      return into;
   }

   /**
    * @return the elements of the document that each hold one object, in document order
    */
   private List getObjectElements(Document out)
   {
      List list = new ArrayList();
      Element root = out.getDocumentElement();
      if (root == null)
         return list;
      NodeList nodes = m_rootElement != null ? out.getElementsByTagName(m_rootElement)
         : root.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
            list.add(nodes.item(i));
      }
      return list;
   }

   private Class m_outputClass;
   private IVXMLFormat m_bean;
   private String m_rootElement;
}
