package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.TransactionAttribute;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The descriptor of a session or entity bean: its classes and the transaction attributes of its
 * methods, from the bean's element and the assembly descriptor of the same ejb-jar.xml.
 */
public abstract class DeploymentDescriptor extends DeploymentDescriptorCommon
{
   public static final String CLASS = DeploymentDescriptor.class.getName();

   /**
    * @param bean the session or entity element
    */
   protected DeploymentDescriptor(Element bean)
   {
      setEjbName(DomUtils.getTextFromTagName(bean, "ejb-name"));
      m_classNames[0] = DomUtils.getTextFromTagName(bean, "ejb-class");
      m_classNames[1] = DomUtils.getTextFromTagName(bean, "remote");
      m_classNames[2] = DomUtils.getTextFromTagName(bean, "local");
      m_classNames[3] = DomUtils.getTextFromTagName(bean, "home");
      m_classNames[4] = DomUtils.getTextFromTagName(bean, "local-home");
      try
      {
         setupJndiEnvironment(bean);
      }
      catch (CannotCreateDescriptorException e)
      {
         // an Element is always accepted
      }
      Element assembly = DomUtils.getFirstChildElementByTagName(
         bean.getOwnerDocument().getDocumentElement(), "assembly-descriptor");
      if (assembly != null)
         m_assemblyDescriptor = new AssemblyDescriptor(assembly);
   }

   /**
    * @return the ejb-class
    */
   public String getEjbClass()
   {
      return m_classNames[0];
   }

   /**
    * @return the remote interface, or null
    */
   public String getRemote()
   {
      return m_classNames[1];
   }

   /**
    * @param intf 0 bean class, 1 remote, 2 local, 3 home, 4 local home
    * @return the name of the class, or null if the bean has none
    */
   public String getClassName(int intf)
   {
      return intf >= 0 && intf < m_classNames.length ? m_classNames[intf] : null;
   }

   /**
    * @return true for a session bean (its transaction attributes are the session ones)
    */
   protected abstract boolean isSession();

   /**
    * Finds the transaction attribute of a method: of the container-transactions that name this
    * bean and the method, the one with the most specific method element (with parameters, then
    * by name, then <code>*</code>; one with a method-intf before one without); Required when
    * none names it.
    *
    * @param method a method of an interface of the bean, or null
    * @return the transaction attribute
    */
   public TransactionAttribute getMethodTransactionAttribute(Method method)
   {
      String best = "Required";
      int bestScore = 0;
      if (m_assemblyDescriptor != null)
      {
         Enumeration transactions = m_assemblyDescriptor.getContainerTransactions().elements();
         while (transactions.hasMoreElements())
         {
            ContainerTransaction transaction = (ContainerTransaction)transactions.nextElement();
            Enumeration methods = transaction.getMethods().elements();
            while (methods.hasMoreElements())
            {
               int score = score((ContainerTransaction.MethodSpec)methods.nextElement(), method);
               if (score > bestScore)
               {
                  bestScore = score;
                  best = transaction.getTransactionAttribute();
               }
            }
         }
      }
      synchronized (m_attributes)
      {
         TransactionAttribute attribute = (TransactionAttribute)m_attributes.get(best);
         if (attribute == null)
         {
            try
            {
               attribute = TransactionAttribute.getTransactionObject(best, isSession());
            }
            catch (Exception e)
            {
               m_logger.warn("unknownTransAttribute", best, e);
               attribute = getMethodTransactionAttribute(null);
            }
            m_attributes.put(best, attribute);
         }
         return attribute;
      }
   }

   /**
    * @return how specifically a method element names a method; 0 if it does not name it
    */
   private int score(ContainerTransaction.MethodSpec spec, Method method)
   {
      if (method == null || !getEjbName().equals(spec.getEjbName()))
         return 0;
      int score;
      if ("*".equals(spec.getMethodName()))
         score = 2;
      else if (!method.getName().equals(spec.getMethodName()))
         return 0;
      else if (spec.getMethodParams() == null)
         score = 4;
      else
      {
         Class[] types = method.getParameterTypes();
         String[] params = spec.getMethodParams();
         if (types.length != params.length)
            return 0;
         for (int i = 0; i < types.length; i++)
         {
            if (!types[i].getTypeName().equals(params[i]))
               return 0;
         }
         score = 6;
      }
      if (spec.getMethodIntf() == null)
         return score;
      String intf = getMethodIntf(method.getDeclaringClass());
      if (intf == null)
         return score;
      return intf.equals(spec.getMethodIntf()) ? score + 1 : 0;
   }

   /**
    * @return the method-intf of the interface that declares a method, or null if unknown
    */
   private String getMethodIntf(Class declaring)
   {
      String name = declaring.getName();
      if (name.equals(m_classNames[1]) || name.equals("javax.ejb.EJBObject"))
         return "Remote";
      if (name.equals(m_classNames[2]) || name.equals("javax.ejb.EJBLocalObject"))
         return "Local";
      if (name.equals(m_classNames[3]) || name.equals("javax.ejb.EJBHome"))
         return "Home";
      if (name.equals(m_classNames[4]) || name.equals("javax.ejb.EJBLocalHome"))
         return "LocalHome";
      return null;
   }

   private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();
   private String[] m_classNames = new String[5];
   private AssemblyDescriptor m_assemblyDescriptor;
   private transient Map m_attributes = new HashMap();
}
