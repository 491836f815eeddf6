package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mwlabs.j2ee.containers.ejb.services.EjbClassLoaderFactory;
import com.hp.mwlabs.j2ee.containers.ejb.services.ExecutorManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.JmsManager;
import com.hp.mwlabs.j2ee.containers.ejb.services.JndiContextManager;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContextManager;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;

import java.io.StringReader;

import javax.naming.Context;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Where the container's parts find the server's services: the EJB container service sets the
 * kernel's transaction manager, reference resolver and executor here when it starts.
 */
public class ServiceRepository
{
   public static final String CLASS = ServiceRepository.class.getName();

   /**
    * @return the server's transaction manager, or null before the EJB service starts
    */
   public static TransactionManager getTransactionManager()
   {
      return s_transactionManager;
   }

   /**
    * @return the UserTransaction of bean-managed beans and web applications: the transaction
    *    manager itself when it is one
    */
   public static UserTransaction getUserTransaction()
   {
      return s_transactionManager instanceof UserTransaction
         ? (UserTransaction)s_transactionManager : null;
   }

   /**
    * @param tm the server's transaction manager
    */
   public static void setTransactionManager(TransactionManager tm)
   {
      s_transactionManager = tm;
   }

   /**
    * @return the manager of the threads' <code>java:</code> contexts
    */
   public static synchronized JndiContextManager getJndiContextManager()
   {
      if (s_jndiContextManager == null)
         s_jndiContextManager = new JavaContextManager();
      return s_jndiContextManager;
   }

   /**
    * @return the server's naming, where each deployed bean's home is bound
    */
   public static Context getNamingContext()
   {
      return s_namingContext;
   }

   /**
    * @return the server's reference resolver, or null before the EJB service starts
    */
   public static ReferenceResolver getReferenceResolver()
   {
      return s_referenceResolver;
   }

   /**
    * @param resolver the server's reference resolver
    */
   public static void setReferenceResolver(ReferenceResolver resolver)
   {
      s_referenceResolver = resolver;
   }

   /**
    * @return the runner of container work, or null before the EJB service starts
    */
   public static ExecutorManager getExecutorManager()
   {
      return s_executorManager;
   }

   /**
    * @param manager the runner of container work
    */
   public static void setExecutorManager(ExecutorManager manager)
   {
      s_executorManager = manager;
   }

   /**
    * @return the JMS service of the message-driven beans, or null when the server has none
    */
   public static JmsManager getJMSManager()
   {
      return s_jmsManager;
   }

   /**
    * @param manager the JMS service of the message-driven beans
    */
   public static void setJMSManager(JmsManager manager)
   {
      s_jmsManager = manager;
   }

   /**
    * @return the maker of the message-driven beans' class loaders
    */
   public static EjbClassLoaderFactory getEjbClassLoaderFactory()
   {
      return s_ejbClassLoaderFactory;
   }

   /**
    * @param factory the maker of the message-driven beans' class loaders
    */
   public static void setEjbClassLoaderFactory(EjbClassLoaderFactory factory)
   {
      s_ejbClassLoaderFactory = factory;
   }

   /**
    * @return the server's ORB, where remote homes are exported over IIOP, or null if the EJB
    *    service runs none
    */
   public static org.omg.CORBA.ORB getORB()
   {
      return s_orb;
   }

   /**
    * @param orb the server's ORB, or null
    */
   public static void setORB(org.omg.CORBA.ORB orb)
   {
      s_orb = orb;
   }

   /**
    * @return a new builder for the deployment descriptors: not validating, namespace-unaware,
    *    and reading no external document type (the DOCTYPEs of ejb-jar.xml name remote DTDs)
    * @throws ParserConfigurationException if no builder can be made
    */
   public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
         false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(new EntityResolver()
      {
         public InputSource resolveEntity(String publicId, String systemId)
         {
            return new InputSource(new StringReader(""));
         }
      });
      return builder;
   }

   private static TransactionManager s_transactionManager;
   private static JndiContextManager s_jndiContextManager;
   private static Context s_namingContext = new JavaContext(null, null);
   private static ReferenceResolver s_referenceResolver;
   private static ExecutorManager s_executorManager;
   private static JmsManager s_jmsManager;
   private static EjbClassLoaderFactory s_ejbClassLoaderFactory;
   private static org.omg.CORBA.ORB s_orb;
}
