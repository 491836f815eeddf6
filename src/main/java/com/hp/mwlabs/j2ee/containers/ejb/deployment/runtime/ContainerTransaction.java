package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A <code>container-transaction</code> of the assembly descriptor: a transaction attribute and
 * the methods it applies to.
 */
public class ContainerTransaction implements Serializable
{
   public static final String CLASS = ContainerTransaction.class.getName();

   /**
    * @param element the container-transaction element
    */
   public ContainerTransaction(Element element)
   {
      m_transactionAttribute = DomUtils.getTextFromTagName(element, "trans-attribute");
      for (Enumeration e = DomUtils.getChildElements(element).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         if (child.getNodeName().equals("method"))
            m_methods.addElement(new MethodSpec(child));
      }
   }

   /**
    * @return the trans-attribute (NotSupported, Supports, Required, RequiresNew, Mandatory,
    *    Never)
    */
   public String getTransactionAttribute()
   {
      return m_transactionAttribute;
   }

   /**
    * @return the {@link MethodSpec}s of the method elements
    */
   public Vector getMethods()
   {
      return m_methods;
   }

   /**
    * A <code>method</code> element: ejb-name, optional method-intf, method-name (or
    * <code>*</code>) and optional method-params.
    */
   public static class MethodSpec implements Serializable
   {
      /**
       * @param method the method element
       */
      public MethodSpec(Element method)
      {
         m_ejbName = DomUtils.getTextFromTagName(method, "ejb-name");
         m_intf = DomUtils.getTextFromTagName(method, "method-intf");
         m_name = DomUtils.getTextFromTagName(method, "method-name");
         Element params = DomUtils.getFirstChildElementByTagName(method, "method-params");
         if (params != null)
         {
            Vector list = DomUtils.getChildElements(params);
            m_params = new String[list.size()];
            for (int i = 0; i < m_params.length; i++)
               m_params[i] = ((Element)list.elementAt(i)).getTextContent().trim();
         }
      }

      /**
       * @return the ejb-name
       */
      public String getEjbName()
      {
         return m_ejbName;
      }

      /**
       * @return the method-intf, or null
       */
      public String getMethodIntf()
      {
         return m_intf;
      }

      /**
       * @return the method-name, <code>*</code> for all
       */
      public String getMethodName()
      {
         return m_name;
      }

      /**
       * @return the method-params, or null if not given
       */
      public String[] getMethodParams()
      {
         return m_params;
      }

      private String m_ejbName;
      private String m_intf;
      private String m_name;
      private String[] m_params;
   }

   private String m_transactionAttribute;
   private Vector m_methods = new Vector();
}
