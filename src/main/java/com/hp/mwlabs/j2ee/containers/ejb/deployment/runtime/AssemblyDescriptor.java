package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The <code>assembly-descriptor</code> of ejb-jar.xml; the container uses its
 * container-transactions.
 */
public class AssemblyDescriptor implements Serializable
{
   public static final String CLASS = AssemblyDescriptor.class.getName();

   /**
    * @param element the assembly-descriptor element
    */
   public AssemblyDescriptor(Element element)
   {
      for (Enumeration e = DomUtils.getChildElements(element).elements(); e.hasMoreElements();)
      {
         Element child = (Element)e.nextElement();
         if (child.getNodeName().equals("container-transaction"))
            m_containerTransactions.addElement(new ContainerTransaction(child));
      }
   }

   /**
    * @return the {@link ContainerTransaction}s in document order
    */
   public Vector getContainerTransactions()
   {
      return m_containerTransactions;
   }

   private Vector m_containerTransactions = new Vector();
}
