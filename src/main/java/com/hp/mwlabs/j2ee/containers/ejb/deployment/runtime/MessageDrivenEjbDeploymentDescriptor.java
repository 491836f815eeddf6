/*
 * Reads a message-driven bean's element of an EJB deployment descriptor, and the assembly
 * descriptor's container transactions, into fields that the container reads back through getters.
 * The constructor calls initialize, which runs the handle methods in a fixed order: the
 * destination type must be known before durability is read, and the bean name and transaction type
 * must be set before the transaction attribute is looked up. A missing destination-type,
 * ejb-class, ejb-name, run-as or role-name aborts with CannotCreateDescriptorException. Other
 * missing elements fall back to defaults such as auto-acknowledge, Container transactions and the
 * Required attribute.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.mdb.IMdbConstants;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.MessageTransactionAttribute;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_BeanManaged;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_NotSupported;
import com.hp.mwlabs.j2ee.containers.ejb.transaction.Tx_MessageDriven_Required;

import java.util.Vector;

import javax.jms.Session;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageDrivenEjbDeploymentDescriptor
  extends DeploymentDescriptorCommon
  implements IMdbConstants
{

	   /**
	    * Codes stored in m_txAttributeType; getTransactionAttribute maps each one to a transaction
	    * attribute object.
	    */
	   private static final int CONTAINER_REQUIRED      = 0;
	   private static final int CONTAINER_NOT_SUPPORTED = 1;
	   private static final int BEAN_MANAGED            = 3; //user managed transactions

	   /**
	    * Default used when the descriptor has no acknowledge-mode; handleAckSemantics can only
	    * switch it to dups-ok.
	    */
	   private int     m_ackSemantics = Session.AUTO_ACKNOWLEDGE;
	   /**
	    * Set only for a destination-type of exactly javax.jms.Topic; every other value is treated
	    * as a queue.
	    */
	   private boolean m_isTopic;
	   private String  m_typeName;
	   private boolean m_transactedSession = true;
	   private String m_transactionType;
	   private int m_txAttributeType = CONTAINER_REQUIRED;
	   /**
	    * m_hasSelector is true exactly when handleSelector found message-selector text, which
	    * m_selector then holds.
	    */
	   private boolean m_hasSelector = false;
	   private String m_selector = null;
	   /**
	    * Becomes true only for a topic whose subscription-durability is Durable, ignoring case.
	    */
	   private boolean m_isDurable = false;

	   private static final String MESSAGE_DRIVEN = "message-driven";

	   private static final String CLASS =
	      MessageDrivenEjbDeploymentDescriptor.class.getName();

	   private static Logger m_logger =
	      LogChannelFactory.getChannel("ejbContainer").getLogger();

	   public MessageDrivenEjbDeploymentDescriptor(Node descriptorElement,
	                                               AssemblyDescriptor descriptorAssembly)
	      throws CannotCreateDescriptorException {
	      initialize(descriptorElement, descriptorAssembly);
	   }

	   public int getEjbType() {
	      return BEAN_MANAGED;
	   }

	   public String getTransactionType() {
	      return m_transactionType;
	   }

	   public boolean getTransactedSession() {
	      return m_transactedSession;
	   }

	   public int getAckSemantics() {
	      return m_ackSemantics;
	   }

	   public boolean isTopic() {
	      return m_isTopic;
	   }

	   public String getTypeName() {
	      return m_typeName;
	   }

	   public boolean hasSelector(){
	      return m_hasSelector;
	   }

	   public String getSelector(){
	      return m_selector;
	   }

	   public boolean isDurable(){
	      return m_isDurable;
	   }

	   /**
	    * Builds a new attribute object on each call from the stored code; the default branch maps
	    * any other code to Required.
	    */
	   public MessageTransactionAttribute getTransactionAttribute(){
	      switch(m_txAttributeType){
		 case CONTAINER_REQUIRED:
		    return new Tx_MessageDriven_Required();

		 case CONTAINER_NOT_SUPPORTED:
		    return new Tx_MessageDriven_NotSupported();

		 case BEAN_MANAGED:
		    return new Tx_MessageDriven_BeanManaged();

		 default:
		    return new Tx_MessageDriven_Required();
	      }
	   }


	   /**
	    * Order matters here. handleTransactionAttribute reads m_transactionType and getEjbName, so
	    * handleEjbName and handleTransactionType must run before it. handleDurability reads
	    * isTopic, so handleDestinationType must run before it. The first handler that throws stops
	    * the sequence and leaves later fields at their defaults.
	    */
	   public void initialize(Node descriptorElement,
	                          AssemblyDescriptor descriptorAssembly)
	      throws CannotCreateDescriptorException {
	      handleDestinationType(descriptorElement);
	      handleTypeName(descriptorElement);
	      handleEjbName(descriptorElement);
	      handleTransactionType(descriptorElement);
	      handleTransactionAttribute(descriptorAssembly);
	      handleAckSemantics(descriptorElement);
	      handleSelector(descriptorElement);
	      handleDurability(descriptorElement);
	      handleSecurity(descriptorElement);

	      setupJndiEnvironment(descriptorElement);
	   }

	   private void handleDestinationType(Node descriptorElement)
	      throws CannotCreateDescriptorException {
	      String destinationType =
	         DomUtils.getTextFromTagName(descriptorElement,
	                                     "destination-type");
	      if (destinationType == null) {
		 m_logger.info("jmsDestinationType");
		 throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "jmsDestinationType"));
	      }

	      // The comparison is exact and case-sensitive: javax.jms.Queue, or a lower-case spelling
	      // of the topic type, leaves m_isTopic false.
	      if (destinationType.equals("javax.jms.Topic"))
	         m_isTopic = true;

	      if (m_isTopic) {
		 m_logger.info("topicDestinationType");
	      } else {
		 m_logger.info("queueDestinationType");
	      }
	   }

	   private void handleTypeName(Node descriptorElement)
	      throws CannotCreateDescriptorException {
	      m_typeName =
	         DomUtils.getTextFromTagName(descriptorElement, "ejb-class");
	      if (null == m_typeName) {
		 m_logger.info("missingEjbClass");
		 throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "missingEjbClass"));
	      } else
	         m_logger.info("typeName", m_typeName);
	   }

	   private void handleEjbName(Node descriptorElement)
	      throws CannotCreateDescriptorException {
      	      String ejbName = null;
	      ejbName = DomUtils.getTextFromTagName(descriptorElement,
                                                    "ejb-name");
	      if (null == ejbName) {
		 m_logger.info("missingEjbName");
		 throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "missingEjbName"));
	      } else {
		 setEjbName(ejbName);
		 m_logger.info("ejbName", ejbName);
	      }
              ejbName = null;
	   }

	  private void handleTransactionType(Node descriptorElement){
             m_transactionType = DomUtils.getTextFromTagName(descriptorElement,"transaction-type");
             //Container transaction type set as default
	     if (m_transactionType == null)
                m_transactionType = "Container";

             m_logger.info("transType",m_transactionType);
	  }

	   private void handleTransactionAttribute(AssemblyDescriptor descriptorAssembly){
	      // Only the exact string Bean selects bean-managed transactions; Container, a missing
	      // element (already defaulted to Container) or any other value goes through the container
	      // transaction lookup.
	      if(m_transactionType.equals("Bean"))
	         m_txAttributeType = BEAN_MANAGED;
	      else{
		 //find the transaction attribute: that of the container transaction naming this bean;
		 // none (or no assembly descriptor) leaves the default, Required
		 Vector allTransactions = descriptorAssembly == null ? new Vector() : descriptorAssembly.getContainerTransactions();
		 String transAttribute = "Required";
		 // The scan runs from the last container transaction to the first and overwrites on each
		 // match, so the earliest matching one wins. With [NotSupported naming this bean, Required
		 // naming this bean], i=1 sets Required and i=0 then overwrites it with NotSupported.
		 for (int i = allTransactions.size() - 1; i >= 0; i--) {
		    Vector methods = ((ContainerTransaction) allTransactions.elementAt(i)).getMethods();
		    for (int j = 0; j < methods.size(); j++)
		       if (getEjbName().equals(((ContainerTransaction.MethodSpec) methods.elementAt(j)).getEjbName()))
		          transAttribute = ((ContainerTransaction) allTransactions.elementAt(i)).getTransactionAttribute();
		 }
	         // Attribute names are matched case-sensitively; anything other than Required or
	         // NotSupported, for example Mandatory, is logged and mapped to Required.
	         if("Required".equals(transAttribute))
	            m_txAttributeType = CONTAINER_REQUIRED;
	         else if("NotSupported".equals(transAttribute))
	            m_txAttributeType = CONTAINER_NOT_SUPPORTED;
	         else{
	            //Unsupported transaction type, default to required.
	            m_logger.info("unknownTransAttribute");
	            m_txAttributeType = CONTAINER_REQUIRED;
		 }
	         // Logs the numeric code, for example 1 for NotSupported, rather than the attribute
	         // name.
	         m_logger.info("transAttribute", String.valueOf(m_txAttributeType));
	      }
	   }


	   private void handleAckSemantics(Node descriptorElement) {
	      String ackSemantics = DomUtils.getTextFromTagName(descriptorElement,"acknowledge-mode");

	      // Only Dups-ok-acknowledge (in any case) changes the mode, and a missing or different
	      // value keeps auto-acknowledge.
	      if(ackSemantics != null && "dups-ok-acknowledge".equalsIgnoreCase(ackSemantics)){
		 m_ackSemantics = Session.DUPS_OK_ACKNOWLEDGE;
	      }
	      m_logger.info("ackSemantics",Integer.toString(m_ackSemantics));
	   }

	   private void handleSelector(Node descriptorElement) {
	      // Assigns and tests in one step, so the flag and the stored selector always agree.
	      if((m_selector = DomUtils.getTextFromTagName(descriptorElement,"message-selector")) != null)
	         m_hasSelector = true;
	   }

	   private void handleDurability(Node descriptorElement) {
	      String durability;
	      // Durability is read only for topics; for a queue any subscription-durability element is
	      // ignored and m_isDurable stays false.
	      if(isTopic()){
	         if((durability = DomUtils.getTextFromTagName(descriptorElement,"subscription-durability")) != null){
	            if("Durable".equalsIgnoreCase(durability))
	               m_isDurable = true;
	         }
	      }
	   }

	   private void handleSecurity(Node descriptorElement) throws CannotCreateDescriptorException{
	      String role = null;
	      //Get the run-as elements of the descriptor
	      NodeList elementList = ((Element)descriptorElement).getElementsByTagName("run-as");
	      int noOfRunAs = elementList.getLength();
	      // A message-driven bean here must declare run-as; without it the descriptor is rejected
	      // after run-as is recorded as off.
	      if(noOfRunAs == 0){
		 setRunAs(false);
		 m_logger.error("missingRunAs");
		 throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "missingRunAs"));
	      }
	      //extract the role from the first run-as element
	      role = DomUtils.getTextFromTagName(elementList.item(0),"role-name");
	      if(null != role) {
	         setRunAs(true);
	         setRunAsRoleName(role);
	         m_logger.info("foundRoleName",role);
	      } else {
		 m_logger.error("roleNameNull");
		 throw new CannotCreateDescriptorException(ResourceManager.getString(CLASS, "roleNameNull"));
	      }
	      role = null;
	   }
}
