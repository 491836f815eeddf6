/*
 * Checks which container-transaction a session bean's descriptor picks for each method. An ejb-jar
 * document with four container-transaction elements is built as a string and parsed into a
 * descriptor. Methods of the two nested interfaces, found by reflection, are then looked up in it.
 * A name with a parameter list is expected to beat the bare name, an interface-qualified name to
 * beat the wildcard for that interface, and the wildcard to cover the rest.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Which container-transaction applies to a method: the most specific method element wins.
 */
public class SessionDescriptorTest
{
   public interface Remote
   {
      void pay(int amount);

      void pay(String amount);

      void audit();

      void close();
   }

   public interface Local
   {
      void audit();
   }

   @Test
   public void picksTheMostSpecificMethodElement() throws Exception
   {
      // The nested interfaces go into the descriptor under the binary names that getName returns,
      // with a dollar sign before the simple name.
      String bean = "<session><ejb-name>Bank</ejb-name><remote>" + Remote.class.getName()
         + "</remote><local>" + Local.class.getName() + "</local><ejb-class>x.BankBean"
         + "</ejb-class><session-type>Stateful</session-type><transaction-type>Container"
         + "</transaction-type></session>";
      String xml = "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise "
         + "JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\"><ejb-jar>"
         + "<enterprise-beans>" + bean + "</enterprise-beans><assembly-descriptor>"
         + tx("<method-name>pay</method-name><method-params><method-param>int</method-param>"
            + "</method-params>", "Mandatory")
         + tx("<method-name>pay</method-name>", "RequiresNew")
         + tx("<method-name>*</method-name>", "Supports")
         + tx("<method-intf>Local</method-intf><method-name>audit</method-name>", "Never")
         + "</assembly-descriptor></ejb-jar>";
      SessionDescriptor dd = EjbJarDeploymentDescriptor.createDeploymentDescriptor(
         new ByteArrayInputStream(xml.getBytes("UTF-8"))).getSessionBean("Bank");

      // pay(int) matches both the parameter-qualified element and the bare pay element, so
      // expecting Mandatory shows the parameter list outranks the name alone; pay(String) only
      // matches the bare one.
      assertEquals("Tx_Session_Mandatory", attribute(dd, Remote.class, "pay", int.class));
      assertEquals("Tx_Session_RequiresNew", attribute(dd, Remote.class, "pay", String.class));
      // audit on Local matches the Local-qualified element, while audit on Remote falls through to
      // the wildcard.
      assertEquals("Tx_Session_Never", attribute(dd, Local.class, "audit", null));
      assertEquals("Tx_Session_Supports", attribute(dd, Remote.class, "audit", null));
      // A null method matches no element and is expected to get Required.
      assertEquals("Tx_Session_Required", String.valueOf(dd.getMethodTransactionAttribute(null)));
   }

   private static String tx(String method, String attribute)
   {
      return "<container-transaction><method><ejb-name>Bank</ejb-name>" + method
         + "</method><trans-attribute>" + attribute + "</trans-attribute></container-transaction>";
   }

   private static String attribute(SessionDescriptor dd, Class type, String name, Class param)
      throws Exception
   {
      // A null param means a no-argument lookup; getMethod throws NoSuchMethodException if the
      // interface has no such method, which fails the test.
      return String.valueOf(dd.getMethodTransactionAttribute(type.getMethod(name,
         param == null ? new Class[0] : new Class[] { param })));
   }
}
