package com.hp.mw.xtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.mw.xtf.logging.DefaultLogger;
import com.hp.mw.xtf.transformlets.cache.CachedObjectReference;
import com.hp.mw.xtf.transformlets.xsltc.TransletNamer;
import com.hp.mw.xtf.util.file.XMLResourceFile;
import com.hp.mw.xtf.util.xml.DOMUtils;
import com.hp.mw.xtf.xml.sax.ImmutableXMLReader;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The transformation engine over a transformation file of its own, with the XSLTC compiler run
 * from the Xalan jars; the values and resource files it rests on.
 */
public class XTFTest
{
   @Rule
   public TemporaryFolder m_folder = new TemporaryFolder();

   private static final String WML = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:output doctype-public=\"-//WAPFORUM//DTD WML 1.1//EN\" doctype-system=\"http://www.wapforum.org/DTD/wml_1.1.xml\"/>"
      + "<xsl:template match=\"/greeting\"><wml><p>GREETING, <xsl:value-of select=\"to\"/>!</p></wml></xsl:template></xsl:stylesheet>";

   /**
    * A chain of identity, XSLTC and logging steps, from a string and from a DOM node; the
    * stylesheet is compiled again when it changes, and the doctype of its output element is
    * written once. An unknown step aborts the transformation.
    */
   @Test
   public void xsltcChainRecompilesChangedStylesheet() throws Exception
   {
      File xsl = write("wml.xsl", WML.replaceAll("GREETING", "Hello"));
      write("sheets.xml", "<stylesheets><stylesheet name=\"wml\" uri=\"file:" + xsl + "\"/></stylesheets>");
      String compiler = new File(System.getProperty("java.home"), "bin/java") + " -cp " + jar(org.apache.xalan.xsltc.cmdline.Compile.class)
         + File.pathSeparator + jar(org.apache.xml.serializer.ToStream.class) + " org.apache.xalan.xsltc.cmdline.Compile";
      File file = write("test.trf.xml", "<transformations><transformlet name=\"xsltc\" className=\"com.hp.mw.xtf.transformlets.xsltc.exec.XSLTCTransformlet\""
         + " xsl-stylesheets=\"file:" + new File(m_folder.getRoot(), "sheets.xml") + "\" translet-dest-dir=\"" + new File(m_folder.getRoot(), "translets")
         + "\" xsltc-executor=\"" + compiler + "\"/><transformlet name=\"log\" className=\"com.hp.mw.xtf.transformlets.logger.LoggingTransformlet\"/>"
         + "<transformation name=\"wml\"><chain><step type=\"identity\"/><step type=\"xsltc\" sheetName=\"wml\"/><step type=\"log\"/></chain></transformation>"
         + "<transformation name=\"bad\"><chain><step type=\"nothing\"/></chain></transformation></transformations>");
      XTF xtf = XTFFactory.getInstance("file:" + file, new DefaultLogger());
      String xml = "<greeting><to>Ann</to></greeting>";
      String out = xtf.transform(new DefaultTransformable(xml), "wml").demandString();
      assertTrue(out, out.contains("<p>Hello, Ann!</p>"));
      assertEquals(out, out.indexOf("<!DOCTYPE"), out.lastIndexOf("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\""));
      assertEquals(out, xtf.transform(new DefaultTransformable(new DOMUtils().XMLStringToDoc(xml)), "wml").demandString());
      Files.write(xsl.toPath(), WML.replaceAll("GREETING", "Good day").getBytes("UTF-8"));
      xsl.setLastModified(xsl.lastModified() + 2000);
      assertTrue(xtf.transform(new DefaultTransformable(xml), "wml").demandString().contains("<p>Good day, Ann!</p>"));
      assertNull(xtf.transform(new DefaultTransformable(xml), "bad"));
   }

   /**
    * A value converts between string, reader and node both ways, and a reader parses more
    * than once; namespaces survive. Cached references compare nodes as trees, else strings, and
    * are found again as keys of a hash set.
    */
   @Test
   public void transformablesConvertBothWays() throws Exception
   {
      DefaultTransformable fromString = new DefaultTransformable("<n:x xmlns:n=\"urn:n\" a=\"v\"><n:y>t</n:y></n:x>");
      ImmutableXMLReader reader = fromString.demandImmutableXMLReader();
      Node node = fromString.demandNode();
      assertEquals("urn:n", node.getFirstChild().getNamespaceURI());
      String text = new DefaultTransformable(reader).demandString();
      assertTrue(text, text.endsWith("<n:x xmlns:n=\"urn:n\" a=\"v\"><n:y>t</n:y></n:x>"));
      DefaultTransformable fromNode = new DefaultTransformable(new DefaultTransformable(reader).demandNode());
      assertEquals(text, new DefaultTransformable(fromNode.demandImmutableXMLReader()).demandString());
      assertTrue(new CachedObjectReference(new DefaultTransformable(node), "a").equals(new CachedObjectReference(fromNode, "a")));
      assertFalse(new CachedObjectReference(new DefaultTransformable(node), "a").equals(new CachedObjectReference(fromNode, "b")));
      assertFalse(new CachedObjectReference(new DefaultTransformable("<x/>"), "a").equals(new CachedObjectReference(new DefaultTransformable("<x />"), "a")));
      Set cache = new HashSet();
      cache.add(new CachedObjectReference(new DefaultTransformable(node), "a"));
      assertTrue(cache.contains(new CachedObjectReference(fromNode, "a")));
   }

   /**
    * An XML file is read in the encoding it declares and parsed again after it changes; a file
    * that cannot be read gives null. A stylesheet given by its path gets the shared package of
    * translets.
    */
   @Test
   public void resourceFilesReloadInDeclaredEncoding() throws Exception
   {
      File file = m_folder.newFile("latin.xml");
      Files.write(file.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9t\u00e9</a>".getBytes("ISO-8859-1"));
      XMLResourceFile resource = new XMLResourceFile("file:" + file);
      Document document = resource.getDocument();
      assertEquals("\u00e9t\u00e9", document.getDocumentElement().getTextContent());
      assertSame(document, resource.getDocument());
      Files.write(file.toPath(), "<a>new</a>".getBytes("ISO-8859-1"));
      file.setLastModified(file.lastModified() + 2000);
      assertEquals("new", resource.getDocument().getDocumentElement().getTextContent());
      assertNull(new XMLResourceFile(new File(m_folder.getRoot(), "missing.xml").getPath()).getDocument());
      TransletNamer namer = new TransletNamer();
      namer.setURL(new File(m_folder.getRoot(), "my-style.xsl").getPath());
      assertEquals("misc", namer.getPackageName());
      assertEquals("my_style", namer.getClassName());
   }

   private File write(String name, String text) throws Exception
   {
      File file = new File(m_folder.getRoot(), name);
      Files.write(file.toPath(), text.getBytes("UTF-8"));
      return file;
   }

   private static String jar(Class type) throws Exception
   {
      return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
   }
}
