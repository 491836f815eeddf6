package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import static org.junit.Assert.assertEquals;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.csf.ServiceKernel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The VXML sample bean in a kernel with the EJB and servlet containers, called as a user does
 * through the sample servlet; and the manager on its own for an unmapped result class.
 */
public class VXMLPersistenceManagerTest
{
   @BeforeClass
   public static void startServer() throws Exception
   {
      s_kernel = new ServiceKernel(VXMLPersistenceManagerTest.class.getResource("vxml-server.xml"));
      s_kernel.start();
   }

   @AfterClass
   public static void stopServer()
   {
      s_kernel.stop();
   }

   /** Store, find, query, update, related objects, delete. */
   @Test
   public void storesFindsQueriesUpdatesAndDeletesThroughTheBean() throws Exception
   {
      String ann = "<Customer><id>1</id><name>Ann</name><city>Oslo</city></Customer>";
      assertEquals(ann, get("insert?id=1&name=Ann&city=Oslo"));
      get("insert?id=2&name=Bob&city=Oslo");
      get("insert?id=3&name=Cy&city=Rome");
      assertEquals(ann, get("find?id=1"));
      assertEquals(ann + "\n<Customer><id>2</id><name>Bob</name><city>Oslo</city></Customer>\n",
         get("query?filter=byCity&city=Oslo"));
      assertEquals("", get("query?filter=byCity&city=Oslo&name=Cy"));
      assertEquals("<Customer><id>3</id><name>Cy</name><city>Rome</city></Customer>\n",
         get("match?city=Rome"));
      String moved = "<Customer><id>1</id><name>Ann</name><city>Bergen</city>";
      assertEquals(moved + "</Customer>", get("update?id=1&city=Bergen"));
      get("addOrder?id=1&no=1&item=tea");
      assertEquals(moved + "<Order><no>1</no><item>tea</item></Order>"
         + "<Order><no>2</no><item>jam</item></Order></Customer>", get("addOrder?id=1&no=2&item=jam"));
      assertEquals(moved + "<Order><no>1</no><item>coffee</item></Order>"
         + "<Order><no>2</no><item>jam</item></Order></Customer>",
         get("updateOrder?id=1&no=1&item=coffee"));
      assertEquals(moved + "<Order><no>2</no><item>jam</item></Order></Customer>",
         get("removeOrder?id=1&no=1"));
      get("delete?id=1");
      assertEquals("<Customer><id>2</id><name>Bob</name><city>Oslo</city></Customer>\n",
         get("query?filter=byCity&city=Oslo"));
   }

   /**
    * What the engine cannot perform, and a find with no or several matches, come back as
    * PersistenceException.
    */
   @Test
   public void failuresComeBackAsPersistenceException() throws Exception
   {
      get("insert?id=10&name=Dee&city=Lund");
      get("insert?id=11&name=Dee&city=Lund");
      String notPerformed = "error: Exception in persistence method: insert -- "
         + PersistenceException.CLASS + ": Could not perform persistence method: insert\n";
      assertEquals(notPerformed, get("insert?id=10&name=Eve"));
      assertEquals(notPerformed.replaceAll("insert", "updateRelated"),
         get("updateOrder?id=10&no=9&item=x"));
      assertEquals("error: No object returned\n", get("find?id=99"));
      assertEquals("error: multiple objects returned\n", get("find"));
   }

   /** An unmapped result class is looked for under its whole name. */
   @Test
   public void unmappedResultClassIsFoundUnderItsFullName() throws Exception
   {
      String root = Memo.class.getName();
      String memo = "<" + root + "><id>m1</id><text>one</text></" + root + ">";
      VXMLPersistenceManager manager = new VXMLPersistenceManager();
      manager.insert(new Memo(memo));
      Hashtable arguments = new Hashtable();
      arguments.put("id", "m1");
      Collection found = manager.query(root + ".byId", arguments, Memo.class);
      assertEquals(1, found.size());
      assertEquals(memo, ((Memo)found.iterator().next()).getXMLBody());
   }

   /**
    * @return the body of the sample servlet's answer to a /sample/vxml/ request; a 400 answer
    *    is prefixed "error: " by the servlet
    */
   private static String get(String path) throws Exception
   {
      HttpURLConnection connection = (HttpURLConnection)new URL(
         "http://127.0.0.1:18150/sample/vxml/" + path).openConnection();
      InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
         : connection.getErrorStream();
      byte[] bytes = in.readAllBytes();
      in.close();
      return new String(bytes, "UTF-8");
   }

   private static ServiceKernel s_kernel;
}

/**
 * A query object that can be made without arguments and takes its XML from the output
 * element, as a result class; its root element is its class name.
 */
class Memo extends VXMLPersistenceManager.QueryXMLObject
{
   public Memo()
   {
      this((String)null);
   }

   public Memo(String xml)
   {
      super(xml);
   }

   public void fromNode(Node node)
   {
      m_xml = DomUtils.getNodeText(node);
   }
}
