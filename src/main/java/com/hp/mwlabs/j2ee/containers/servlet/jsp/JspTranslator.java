/*
 * Turns one page into a compiled servlet class. translate gets the page's XML view from
 * JspToXmlTranslator, inlines XML-syntax includes, and loads and validates the tag libraries bound
 * to the root's namespaces. It then walks the view once, appending Java statements to a body
 * buffer while declarations, imports and page directive values collect in per-translation fields.
 * assemble wraps that body in a _jspService method of a class extending JspPageBase or the page's
 * extends value; the source is written as a .java file, compiled by the system compiler and read
 * back as class bytes. The per-translation fields are reset at the start of translate, so one
 * instance handles one translation at a time.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Translates a page to a servlet: the page's XML view (from {@link JspToXmlTranslator}, with the
 * includes of XML-syntax pages inlined) becomes the Java source of a subclass of
 * {@link JspPageBase}, which the JDK's compiler compiles into the work directory.
 */
public class JspTranslator
{
   public static final String CLASS = JspTranslator.class.getName();

   /**
    * The namespace of the JSP actions themselves; loadLibraries skips it so that only custom tag
    * libraries are loaded.
    */
   private static final String JSP_NAMESPACE = "http://java.sun.com/JSP/Page";
   /**
    * The generated code of an error page reads its exception from this request attribute.
    */
   private static final String EXCEPTION_ATTRIBUTE = "javax.servlet.jsp.jspException";

   /**
    * @param context the page's context
    */
   public JspTranslator(TranslatorContext context)
   {
      m_context = context;
   }

   /**
    * @param compiler the compiler named in the configuration; the JDK's compiler is used
    */
   public void setJavaCompiler(String compiler)
   {
      // Only used in the noCompiler message when no system compiler is available.
      m_javaCompiler = compiler;
   }

   public void setUseSourcepath(boolean useSourcepath)
   {
      // When set, compile also passes the output directory as -sourcepath.
      m_useSourcepath = useSourcepath;
   }

   public void setDirectory(File directory)
   {
      // When null, compile's -d option falls back to the current directory.
      m_directory = directory;
   }

   public void setKeepXml(boolean keep)
   {
      m_keepXml = keep;
   }

   public void setKeepJava(boolean keep)
   {
      m_keepJava = keep;
   }

   /**
    * The class file always stays in the work directory: the recompile policies read it.
    */
   public void setKeepClass(boolean keep)
   {
      m_keepClass = keep;
   }

   /**
    * @return the files the last translation read: the page, its includes, its tag libraries
    */
   public URL[] getURLs()
   {
      // Empty until a translation succeeds; a failed translation leaves the previous array in
      // place.
      return m_urls;
   }

   /**
    * Translates and compiles a page.
    *
    * @param path the page's path in the web application
    * @param packageName the servlet's package, or null
    * @param className the servlet's class name
    * @return the servlet's class file
    * @throws TranslatorException if the page has an error
    * @throws FileNotFoundException if there is no such page
    */
   public byte[] translate(String path, String packageName, String className)
      throws TranslatorException, FileNotFoundException
   {
      // The front end also records the URLs it read and the page's character encoding, both of
      // which are used below.
      JspToXmlTranslator front = new JspToXmlTranslator(m_context);
      Document view = front.translate(path);
      // Every field set from here on belongs to one translation and is reset before the view is
      // walked, so nothing carries over from the previous page.
      m_path = path;
      m_urlList = new ArrayList(front.getURLs());
      m_libraries = new HashMap();
      m_page = new HashMap();
      m_imports = new ArrayList();
      m_declarations = new StringBuffer();
      m_counter = 0;
      m_parents = new LinkedList();
      m_declared = new LinkedList();
      // m_declared is a stack of name sets, one for each open generated block; this outermost set
      // covers the body of _jspService.
      m_declared.add(new HashSet());
      m_encoding = front.getCharEncoding();
      Element root = view.getDocumentElement();
      // Order matters: includes are inlined first so their namespace attributes reach the root
      // before loadLibraries reads it, and libraries are loaded before generation needs
      // m_libraries to recognise custom tags.
      inlineIncludes(view, root, 0);
      loadLibraries(view, root);
      StringBuffer body = new StringBuffer();
      // Declarations and page directive values are gathered into fields during this walk, so
      // assemble can only run after it.
      generateChildren(root, body);

      File directory = m_directory != null ? m_directory : new File(".");
      // A base path without an extension; the .xml, .java and .class names are made by appending
      // to it.
      File base = new File(JspUtils.getBaseFileName(packageName, className, m_directory));
      if (base.getParentFile() != null)
         base.getParentFile().mkdirs();
      try
      {
         // The kept XML view is the one after inlining, so it shows included pages merged in.
         if (m_keepXml)
            write(new File(base.getPath() + ".xml"), DomUtils.getNodeText(view));
         File java = new File(base.getPath() + ".java");
         String source = assemble(packageName, className, body);
         write(java, source);
         // The source is split into lines so that a compile error can quote the generated line it
         // points at.
         compile(java, directory, source.split("\n"));
         if (!m_keepJava)
            java.delete();
         // If no class file is found at the base path, the IOException is reported as cantWrite,
         // like any failure to write.
         byte[] bytes = Files.readAllBytes(new File(base.getPath() + ".class").toPath());
         m_urls = (URL[])m_urlList.toArray(new URL[m_urlList.size()]);
         return bytes;
      }
      catch (IOException e)
      {
         throw new TranslatorException(CLASS, "cantWrite", base, e);
      }
   }

   /**
    * Replaces each <code>jsp:directive.include</code> (left by XML-syntax pages) with the
    * included page's view.
    */
   private void inlineIncludes(Document view, Element element, int depth)
      throws TranslatorException
   {
      Node child = element.getFirstChild();
      while (child != null)
      {
         // next is read before the child may be removed, because removeChild clears its sibling
         // link.
         Node next = child.getNextSibling();
         if (child instanceof Element && "jsp:directive.include".equals(child.getNodeName()))
         {
            String file = ((Element)child).getAttribute("file");
            // A relative file is resolved against the folder of the page being translated, taken
            // from m_path.
            String included = file.startsWith("/") ? file : getDirectory() + file;
            // depth counts nested inlined pages; an include found at depth 17, inside 17 inlined
            // levels, is reported as cyclic.
            if (depth > 16)
               throw new TranslatorException(CLASS, "cyclicInclude", included, m_path);
            JspToXmlTranslator front = new JspToXmlTranslator(m_context);
            Element root;
            try
            {
               root = front.translate(included).getDocumentElement();
            }
            catch (FileNotFoundException e)
            {
               throw new TranslatorException(CLASS, "notFound", included, m_path);
            }
            // The included page's files count as dependencies of this page as well.
            m_urlList.addAll(front.getURLs());
            // Root attributes, namespace declarations among them, are merged into the top root; an
            // attribute the top root already has keeps its value, so a prefix bound twice keeps
            // its first binding.
            NamedNodeMap attributes = root.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
               Attr attribute = (Attr)attributes.item(i);
               if (!view.getDocumentElement().hasAttribute(attribute.getName()))
                  view.getDocumentElement().setAttribute(attribute.getName(), attribute.getValue());
            }
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
            {
               // Nodes are cloned into the top document because they belong to the included page's
               // document.
               Node copy = DomUtils.cloneNode(view, node, true);
               // Copies go before the directive to keep their order; they are recursed here at
               // depth + 1 because the outer loop's saved next already lies past them.
               element.insertBefore(copy, child);
               if (copy instanceof Element)
                  inlineIncludes(view, (Element)copy, depth + 1);
            }
            // The directive is dropped once its content stands in its place.
            element.removeChild(child);
         }
         else if (child instanceof Element)
            inlineIncludes(view, (Element)child, depth);
         child = next;
      }
   }

   /**
    * Reads the tag library of each namespace of the root and runs its validator on the view.
    */
   private void loadLibraries(Document view, Element root) throws TranslatorException
   {
      NamedNodeMap attributes = root.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Attr attribute = (Attr)attributes.item(i);
         // Only xmlns: prefixes bound to something other than the JSP namespace name tag
         // libraries; a default xmlns attribute has no colon and is skipped.
         if (!attribute.getName().startsWith("xmlns:") || JSP_NAMESPACE.equals(attribute.getValue()))
            continue;
         // 6 is the length of xmlns:, so the rest is the prefix.
         String prefix = attribute.getName().substring(6);
         String uri = attribute.getValue();
         try
         {
            m_libraries.put(prefix, m_context.getTagLibraryInfo(prefix, uri));
            // Building a tld: URL needs a handler for that protocol; without one the
            // MalformedURLException is reported as badTagLibrary.
            m_urlList.add(new URL("tld:" + uri));
         }
         catch (Exception e)
         {
            throw new TranslatorException(CLASS, "badTagLibrary", uri, m_path, e.toString(), e);
         }
      }
      for (Iterator it = m_libraries.keySet().iterator(); it.hasNext();)
      {
         String prefix = (String)it.next();
         TagLibraryInfoImpl library = (TagLibraryInfoImpl)m_libraries.get(prefix);
         TagLibraryValidator validator;
         // Declared final so the anonymous PageData below can capture it.
         final byte[] xml;
         try
         {
            validator = library.getTagLibraryValidator();
            if (validator == null)
               continue;
            // The whole view after inlining is serialized again for each library that has a
            // validator.
            xml = DomUtils.getNodeText(view).getBytes("UTF-8");
         }
         catch (Exception e)
         {
            throw new TranslatorException(CLASS, "exception", e.toString(), e);
         }
         // Each getInputStream call returns a fresh stream over the same bytes, so a validator may
         // read the page more than once.
         ValidationMessage[] messages = validator.validate(prefix, library.getURI(), new PageData()
         {
            public InputStream getInputStream()
            {
               return new ByteArrayInputStream(xml);
            }
         });
         // A validator's messages are joined with semicolons into one error, and the first library
         // that reports anything stops the translation.
         if (messages != null && messages.length > 0)
         {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < messages.length; i++)
               text.append(i > 0 ? "; " : "").append(messages[i].getMessage());
            throw new TranslatorException(CLASS, "invalidPage", m_path, library.getURI(), text.toString());
         }
      }
   }

   private void generateChildren(Node node, StringBuffer out) throws TranslatorException
   {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
         generate(child, out);
   }

   /**
    * Dispatches on the node name: jsp: actions go to their generators, prefixes bound to a library
    * go to customTag, and any other element is written back as template text.
    */
   private void generate(Node node, StringBuffer out) throws TranslatorException
   {
      // Text and CDATA become out.write calls; nodes that are neither text nor elements, such as
      // comments, produce nothing.
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
      {
         // Text outside jsp:text comes from XML-syntax pages, where white space alone is dropped.
         if (node.getNodeValue().trim().length() > 0)
            template(node.getNodeValue(), out);
         return;
      }
      if (!(node instanceof Element))
         return;
      Element element = (Element)node;
      String name = element.getNodeName();
      // A prefix is only taken when the colon comes after the first character.
      int colon = name.indexOf(':');
      String prefix = colon > 0 ? name.substring(0, colon) : null;
      // jsp:text keeps its content as it is, white space included. Declarations go into the class
      // body through m_declarations rather than into out, expressions become out.print of the
      // trimmed text, and scriptlets are copied verbatim.
      if ("jsp:text".equals(name))
         template(text(element), out);
      else if ("jsp:directive.page".equals(name))
         pageDirective(element);
      else if ("jsp:declaration".equals(name))
         m_declarations.append(text(element)).append('\n');
      else if ("jsp:expression".equals(name))
         out.append("out.print(").append(text(element).trim()).append(");\n");
      else if ("jsp:scriptlet".equals(name))
         out.append(text(element)).append('\n');
      else if ("jsp:useBean".equals(name))
         useBean(element, out);
      else if ("jsp:setProperty".equals(name))
         setProperty(element, out);
      else if ("jsp:getProperty".equals(name))
         out.append("out.print(").append(JspRuntimeSupport.class.getName()).append(".getProperty(pageContext.findAttribute(")
            .append(quote(element.getAttribute("name"))).append("), ").append(quote(element.getAttribute("property"))).append("));\n");
      else if ("jsp:include".equals(name))
         out.append("pageContext.include(").append(url(element)).append(");\n");
      else if ("jsp:forward".equals(name))
         out.append("pageContext.forward(").append(url(element)).append(");\nif (true) return;\n");
      else if ("jsp:plugin".equals(name) || "jsp:fallback".equals(name))
      {
         // For jsp:plugin only a jsp:fallback child is generated, while inside jsp:fallback every
         // child is; no plugin markup is written.
         for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
         {
            if ("jsp:fallback".equals(child.getNodeName()))
               generate(child, out);
            else if ("jsp:fallback".equals(name))
               generate(child, out);
         }
      }
      else if ("jsp".equals(prefix))
      {
         // Any other jsp: name must be a directive, jsp:root, jsp:param or jsp:params, or the page
         // fails; the children of these are generated in place.
         if (!name.startsWith("jsp:directive.") && !"jsp:root".equals(name) && !"jsp:param".equals(name)
            && !"jsp:params".equals(name))
            throw new TranslatorException(CLASS, "invalidAction", name, m_path);
         generateChildren(element, out);
      }
      else if (prefix != null && m_libraries.containsKey(prefix))
         customTag(element, prefix, name.substring(colon + 1), out);
      else
      {
         // An element of an XML-syntax page that is no action is template text.
         StringBuffer tag = new StringBuffer("<").append(name);
         // The element is rebuilt as text with & and double quotes escaped in attribute values,
         // and an element without children is closed as empty.
         NamedNodeMap attributes = element.getAttributes();
         for (int i = 0; i < attributes.getLength(); i++)
         {
            Attr attribute = (Attr)attributes.item(i);
            tag.append(' ').append(attribute.getName()).append("=\"")
               .append(attribute.getValue().replaceAll("&", "&amp;").replaceAll("\"", "&quot;")).append('"');
         }
         template(tag.append(element.hasChildNodes() ? ">" : "/>").toString(), out);
         if (element.hasChildNodes())
         {
            generateChildren(element, out);
            template("</" + name + ">", out);
         }
      }
   }

   private void pageDirective(Element element) throws TranslatorException
   {
      NamedNodeMap attributes = element.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Attr attribute = (Attr)attributes.item(i);
         // import values add up across directives, split at commas. Any other attribute may repeat
         // only with the same value: two session="false" pass, but session="true" followed by
         // session="false" fails.
         if (attribute.getName().equals("import"))
            m_imports.addAll(Arrays.asList(attribute.getValue().split(",")));
         else if (m_page.containsKey(attribute.getName()) && !m_page.get(attribute.getName()).equals(attribute.getValue()))
            throw new TranslatorException(CLASS, "duplicatePageAttribute", attribute.getName(), m_path);
         else
            m_page.put(attribute.getName(), attribute.getValue());
      }
   }

   private void useBean(Element element, StringBuffer out) throws TranslatorException
   {
      String id = element.getAttribute("id");
      String scope = scope(element.getAttribute("scope"));
      String className = attribute(element, "class");
      String type = attribute(element, "type");
      // Without a type attribute, the variable is declared with the class.
      if (type == null)
         type = className;
      String beanName = attribute(element, "beanName");
      // declare emits the variable only once along the chain of open blocks, so two useBean
      // elements with the same id there share one declaration.
      declare(id, type, out);
      // The generated code looks the bean up in its scope first; only when it is absent is the
      // bean created and stored, and only then do the element's children run.
      out.append(id).append(" = (").append(type).append(")pageContext.getAttribute(").append(quote(id))
         .append(", ").append(scope).append(");\nif (").append(id).append(" == null) {\n");
      // With neither class nor beanName, a bean missing at run time raises an
      // InstantiationException.
      if (className == null && beanName == null)
         out.append("throw new java.lang.InstantiationException(").append(quote(id)).append(");\n");
      else
      {
         // beanName may be a request-time expression, so it goes through value; a class name is
         // always a literal.
         out.append(id).append(" = (").append(type).append(")java.beans.Beans.instantiate(getClass().getClassLoader(), ")
            .append(className != null ? quote(className) : value(beanName, String.class)).append(");\n");
         out.append("pageContext.setAttribute(").append(quote(id)).append(", ").append(id).append(", ")
            .append(scope).append(");\n");
         generateChildren(element, out);
      }
      out.append("}\n");
   }

   private void setProperty(Element element, StringBuffer out) throws TranslatorException
   {
      String support = JspRuntimeSupport.class.getName();
      String bean = "pageContext.findAttribute(" + quote(element.getAttribute("name")) + ")";
      String property = element.getAttribute("property");
      String value = attribute(element, "value");
      String param = attribute(element, "param");
      // property="*" copies every matching parameter, a value attribute sets a literal or
      // request-time value, and otherwise the parameter named by param, defaulting to the property
      // name, is used. A request-time value is cast to Object so the call binds to the Object
      // overload, and a String literal is converted to the setter's type at run time.
      if ("*".equals(property))
         out.append(support).append(".setProperties(").append(bean).append(", request);\n");
      else if (value != null)
         out.append(support).append(".setProperty(").append(bean).append(", ").append(quote(property))
            .append(", ").append(isRequestTime(value) ? "(Object)(" + expression(value) + ")" : quote(value)).append(");\n");
      else
         out.append(support).append(".setProperty(").append(bean).append(", ").append(quote(property))
            .append(", request, ").append(quote(param != null ? param : property)).append(");\n");
   }

   /**
    * @return the Java expression of the URL of a jsp:include or jsp:forward, with its parameters
    */
   private String url(Element element) throws TranslatorException
   {
      StringBuffer params = new StringBuffer("new String[] {");
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         // Each jsp:param adds a name and then a value, the pairs JspRuntimeSupport.url walks; two
         // params give {"a", v1, "b", v2, }, and the trailing comma is legal in a Java array
         // initializer.
         if ("jsp:param".equals(child.getNodeName()))
            params.append(quote(((Element)child).getAttribute("name"))).append(", ")
               .append(value(((Element)child).getAttribute("value"), String.class)).append(", ");
      }
      // The page folder is fixed at translation time; the parameter encoding is the response's,
      // read at run time.
      return JspRuntimeSupport.class.getName() + ".url(" + quote(getDirectory()) + ", "
         + value(element.getAttribute("page"), String.class) + ", " + params.append('}')
         + ", response.getCharacterEncoding())";
   }

   /**
    * Generates a classic tag handler's life cycle: attributes, start, body (buffered for a body
    * tag, repeated for an iteration tag), end, and its scripting variables.
    */
   private void customTag(Element element, String prefix, String tagName, StringBuffer out)
      throws TranslatorException
   {
      TagLibraryInfoImpl library = (TagLibraryInfoImpl)m_libraries.get(prefix);
      // The tag must be declared in the library bound to its prefix.
      TagInfo info = library.getTag(tagName);
      if (info == null)
         throw new TranslatorException(CLASS, "unknownTag", element.getNodeName(), m_path);
      Class handlerClass;
      try
      {
         // The handler class is loaded without being initialised, through the thread's context
         // class loader, so it must be visible to the thread that translates.
         handlerClass = Class.forName(info.getTagClassName(), false, Thread.currentThread().getContextClassLoader());
      }
      catch (ClassNotFoundException e)
      {
         throw new TranslatorException(CLASS, "noTagClass", info.getTagClassName(), m_path, e);
      }
      Hashtable data = new Hashtable();
      NamedNodeMap attributes = element.getAttributes();
      TagAttributeInfo[] declared = info.getAttributes();
      // Every attribute on the element must be declared. Request-time values are recorded as
      // TagData.REQUEST_TIME_VALUE so that isValid and the variable lookup treat them as unknown
      // until run time.
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Attr attribute = (Attr)attributes.item(i);
         TagAttributeInfo attributeInfo = null;
         for (int j = 0; declared != null && j < declared.length; j++)
         {
            if (declared[j].getName().equals(attribute.getName()))
               attributeInfo = declared[j];
         }
         if (attributeInfo == null)
            throw new TranslatorException(CLASS, "unknownAttribute", attribute.getName(), element.getNodeName(), m_path);
         boolean requestTime = isRequestTime(attribute.getValue());
         if (requestTime && !attributeInfo.canBeRequestTime())
            throw new TranslatorException(CLASS, "noRequestTime", attribute.getName(), element.getNodeName(), m_path);
         data.put(attribute.getName(), requestTime ? TagData.REQUEST_TIME_VALUE : attribute.getValue());
      }
      // Every declared required attribute must appear on the element.
      for (int j = 0; declared != null && j < declared.length; j++)
      {
         if (declared[j].isRequired() && !element.hasAttribute(declared[j].getName()))
            throw new TranslatorException(CLASS, "missingAttribute", declared[j].getName(), element.getNodeName(), m_path);
      }
      TagData tagData = new TagData(data);
      if (!info.isValid(tagData))
         throw new TranslatorException(CLASS, "invalidTag", element.getNodeName(), m_path);
      // The variables come from the same TagData before any code is emitted, so their declarations
      // can go first.
      VariableInfo[] variables = getVariables(info, tagData);

      // The counter keeps generated names unique within the page; the third tag gets _jspxTag3 and
      // _jspxEval3.
      int n = ++m_counter;
      String handler = "_jspxTag" + n;
      String result = "_jspxEval" + n;
      // Nested classes have $ in their binary name but need dots in source: a.B$C becomes a.B.C.
      String type = handlerClass.getName().replace('$', '.');
      boolean body = BodyTag.class.isAssignableFrom(handlerClass);
      boolean iteration = IterationTag.class.isAssignableFrom(handlerClass);
      boolean tryCatch = TryCatchFinally.class.isAssignableFrom(handlerClass);
      // AT_BEGIN and AT_END variables are declared before the handler's block opens, so they stay
      // visible after the block closes.
      declareVariables(variables, VariableInfo.AT_BEGIN, out);
      declareVariables(variables, VariableInfo.AT_END, out);
      // The opening brace limits the handler and result variables to this tag's code.
      out.append("{\n").append(type).append(' ').append(handler).append(" = new ").append(type).append("();\n");
      out.append(handler).append(".setPageContext(pageContext);\n");
      // The innermost enclosing handler on m_parents becomes the parent; a tag outside any other
      // tag gets null.
      out.append(handler).append(".setParent(").append(m_parents.isEmpty() ? "null" : (String)m_parents.getLast()).append(");\n");
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Attr attribute = (Attr)attributes.item(i);
         // Each attribute goes through a setter whose parameter type comes from introspection; the
         // setter name capitalises the first letter, so maxRows gives setMaxRows.
         Class propertyType = getPropertyType(handlerClass, attribute.getName(), element);
         String setter = "set" + Character.toUpperCase(attribute.getName().charAt(0)) + attribute.getName().substring(1);
         out.append(handler).append('.').append(setter).append('(').append(value(attribute.getValue(), propertyType)).append(");\n");
      }
      // For TryCatchFinally handlers, everything from doStartTag to doEndTag runs inside the try,
      // so doCatch and doFinally also see failures in the body.
      if (tryCatch)
         out.append("try {\n");
      out.append("int ").append(result).append(" = ").append(handler).append(".doStartTag();\n");
      // AT_BEGIN variables are read back from the page context by name after doStartTag, on each
      // body pass and after doEndTag; NESTED ones only inside the body, AT_END ones only after
      // doEndTag.
      synchronize(variables, VariableInfo.AT_BEGIN, out);
      // A tag with no child nodes gets no body code at all, whatever doStartTag returns.
      if (element.hasChildNodes())
      {
         out.append("if (").append(result).append(" != Tag.SKIP_BODY) {\n");
         // A body tag that did not return EVAL_BODY_INCLUDE gets a buffered body: out is replaced
         // by a pushed BodyContent before doInitBody and restored by popBody after the loop.
         if (body)
            out.append("if (").append(result).append(" != Tag.EVAL_BODY_INCLUDE) {\nout = pageContext.pushBody();\n")
               .append(handler).append(".setBodyContent((BodyContent)out);\n").append(handler).append(".doInitBody();\n}\n");
         // The do/while runs the body once; only an IterationTag repeats it, for as long as
         // doAfterBody returns EVAL_BODY_AGAIN.
         out.append("do {\n");
         // A new name set opens for the loop block, so NESTED variables are declared inside it and
         // forgotten after it; the handler is pushed as the parent of the tags in the body.
         m_declared.add(new HashSet());
         declareVariables(variables, VariableInfo.NESTED, out);
         synchronize(variables, VariableInfo.NESTED, out);
         synchronize(variables, VariableInfo.AT_BEGIN, out);
         m_parents.add(handler);
         generateChildren(element, out);
         m_parents.removeLast();
         m_declared.removeLast();
         out.append("} while (").append(iteration ? handler + ".doAfterBody() == IterationTag.EVAL_BODY_AGAIN" : "false")
            .append(");\n");
         if (body)
            out.append("if (").append(result).append(" != Tag.EVAL_BODY_INCLUDE) out = pageContext.popBody();\n");
         out.append("}\n");
      }
      // SKIP_PAGE leaves _jspService at once; an enclosing try's finally, and so doFinally, still
      // runs.
      out.append("if (").append(handler).append(".doEndTag() == Tag.SKIP_PAGE) return;\n");
      synchronize(variables, VariableInfo.AT_BEGIN, out);
      synchronize(variables, VariableInfo.AT_END, out);
      // Any Throwable goes to doCatch, which decides whether to rethrow; the suffix n keeps the
      // catch variable's name unique when tags nest.
      if (tryCatch)
         out.append("} catch (Throwable _jspxT").append(n).append(") {\n").append(handler).append(".doCatch(_jspxT").append(n)
            .append(");\n} finally {\n").append(handler).append(".doFinally();\n}\n");
      // Each handler is released after a single use and is never reused.
      out.append(handler).append(".release();\n}\n");
   }

   /**
    * @return the tag's scripting variables: from its TagExtraInfo, else from its
    *         <code>variable</code> elements
    */
   private VariableInfo[] getVariables(TagInfo info, TagData data)
   {
      // A TagExtraInfo's answer wins; when it gives null, the TLD's variable entries are used,
      // each named directly or by the literal value of the attribute it names.
      VariableInfo[] variables = info.getVariableInfo(data);
      if (variables == null)
      {
         TagVariableInfo[] declared = info.getTagVariableInfos();
         variables = new VariableInfo[declared != null ? declared.length : 0];
         for (int i = 0; i < variables.length; i++)
         {
            String name = declared[i].getNameGiven() != null ? declared[i].getNameGiven()
               : data.getAttributeString(declared[i].getNameFromAttribute());
            variables[i] = new VariableInfo(name, declared[i].getClassName(), declared[i].getDeclare(),
               declared[i].getScope());
         }
      }
      return variables;
   }

   private void declareVariables(VariableInfo[] variables, int scope, StringBuffer out)
   {
      for (int i = 0; i < variables.length; i++)
      {
         // Only variables marked to be declared are declared here; the others must already exist
         // in the page.
         if (variables[i].getScope() == scope && variables[i].getDeclare())
            declare(variables[i].getVarName(), variables[i].getClassName(), out);
      }
   }

   private void synchronize(VariableInfo[] variables, int scope, StringBuffer out)
   {
      for (int i = 0; i < variables.length; i++)
      {
         // Assigns from findAttribute, so the variable becomes null when no scope holds the name.
         if (variables[i].getScope() == scope)
            out.append(variables[i].getVarName()).append(" = (").append(variables[i].getClassName())
               .append(")pageContext.findAttribute(").append(quote(variables[i].getVarName())).append(");\n");
      }
   }

   /**
    * Declares a variable once in the current block and the blocks around it.
    */
   private void declare(String name, String type, StringBuffer out)
   {
      for (Iterator it = m_declared.iterator(); it.hasNext();)
      {
         if (((Set)it.next()).contains(name))
            return;
      }
      ((Set)m_declared.getLast()).add(name);
      // Starting at null makes the variable definitely assigned on every path through the
      // generated code.
      out.append(type).append(' ').append(name).append(" = null;\n");
   }

   private Class getPropertyType(Class handlerClass, String name, Element element) throws TranslatorException
   {
      try
      {
         // Only properties with a write method count; an IntrospectionException falls through to
         // the same noSetter error as a missing setter.
         PropertyDescriptor[] properties = Introspector.getBeanInfo(handlerClass).getPropertyDescriptors();
         for (int i = 0; i < properties.length; i++)
         {
            if (properties[i].getName().equals(name) && properties[i].getWriteMethod() != null)
               return properties[i].getWriteMethod().getParameterTypes()[0];
         }
      }
      catch (java.beans.IntrospectionException e)
      {
      }
      throw new TranslatorException(CLASS, "noSetter", name, handlerClass.getName(), m_path);
   }

   /**
    * @return the Java expression of an attribute value of the given type: a request-time
    *         expression as written, a literal converted
    */
   private String value(String text, Class type)
   {
      // A request-time value is wrapped in parentheses as written, whatever the type; a String or
      // Object literal is just quoted.
      if (isRequestTime(text))
         return "(" + expression(text) + ")";
      if (type == String.class || type == Object.class)
         return quote(text);
      // Other literals are converted at run time by JspRuntimeSupport.convert and then cast to the
      // type.
      String support = JspRuntimeSupport.class.getName() + ".convert(" + quote(text) + ", ";
      if (!type.isPrimitive())
         return "((" + type.getName() + ")" + support + type.getName() + ".class))";
      // The wrapper is the primitive's name capitalised, except int and char, so double gives
      // ((Double) ...convert("1.5", double.class)).doubleValue().
      String wrapper = type == int.class ? "Integer" : type == char.class ? "Character"
         : Character.toUpperCase(type.getName().charAt(0)) + type.getName().substring(1);
      return "((" + wrapper + ")" + support + type.getName() + ".class))." + type.getName() + "Value()";
   }

   private static boolean isRequestTime(String value)
   {
      // A value of the form %=...% is a request-time expression; "%= x + 1 %" gives the expression
      // "x + 1" after trimming.
      return value != null && value.startsWith("%=") && value.endsWith("%") && value.length() > 2;
   }

   private static String expression(String value)
   {
      return value.substring(2, value.length() - 1).trim();
   }

   private static String attribute(Element element, String name)
   {
      // Tells an absent attribute apart from an empty one, which getAttribute returns alike as an
      // empty string.
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   private static String scope(String scope)
   {
      // Any other value, including an absent scope, means page scope.
      if ("request".equals(scope))
         return "PageContext.REQUEST_SCOPE";
      if ("session".equals(scope))
         return "PageContext.SESSION_SCOPE";
      if ("application".equals(scope))
         return "PageContext.APPLICATION_SCOPE";
      return "PageContext.PAGE_SCOPE";
   }

   private static String text(Element element)
   {
      StringBuffer text = new StringBuffer();
      // Only the direct children's values are joined; a nested element adds nothing, since an
      // element's node value is null.
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child.getNodeValue() != null)
            text.append(child.getNodeValue());
      }
      return text.toString();
   }

   private static void template(String text, StringBuffer out)
   {
      // Text is split into literals of at most 8000 characters, which stays under the class file's
      // 65535-byte limit for a string constant even at three bytes per character; 20000 characters
      // give writes of 8000, 8000 and 4000.
      for (int i = 0; i < text.length(); i += 8000)
         out.append("out.write(").append(quote(text.substring(i, Math.min(text.length(), i + 8000)))).append(");\n");
   }

   /**
    * @return a Java string literal of the text
    */
   private static String quote(String text)
   {
      StringBuffer literal = new StringBuffer("\"");
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         // Every character outside printable ASCII gets a backslash-u escape, and newlines and
         // returns get their short escapes instead: Java turns backslash-u escapes into characters
         // before it reads literals, so an escaped line break would end the literal. For é (0xE9),
         // the hex of 0x100E9 minus its leading digit gives 00e9.
         if (c == '"' || c == '\\')
            literal.append('\\').append(c);
         else if (c == '\n')
            literal.append("\\n");
         else if (c == '\r')
            literal.append("\\r");
         else if (c < 0x20 || c > 0x7e)
            literal.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
         else
            literal.append(c);
      }
      return literal.append('"').toString();
   }

   /**
    * @return the folder of the page, ending with <code>/</code>
    */
   private String getDirectory()
   {
      // Keeps everything up to and including the last slash, so /shop/cart.jsp gives /shop/.
      return m_path.substring(0, m_path.lastIndexOf('/') + 1);
   }

   /**
    * @return the servlet's source
    */
   private String assemble(String packageName, String className, StringBuffer body)
      throws TranslatorException
   {
      StringBuffer java = new StringBuffer();
      if (packageName != null)
         java.append("package ").append(packageName).append(";\n");
      // These four packages are always imported, so the generated code can name Tag, BodyContent,
      // PageContext and the others without qualifying them.
      java.append("import javax.servlet.*;\nimport javax.servlet.http.*;\nimport javax.servlet.jsp.*;\nimport javax.servlet.jsp.tagext.*;\n");
      for (int i = 0; i < m_imports.size(); i++)
      {
         // Blank entries, such as one left by a trailing comma in import, are skipped.
         if (((String)m_imports.get(i)).trim().length() > 0)
            java.append("import ").append(((String)m_imports.get(i)).trim()).append(";\n");
      }
      // An extends value replaces JspPageBase as the superclass; isThreadSafe="false" adds
      // SingleThreadModel.
      String superClass = m_page.containsKey("extends") ? (String)m_page.get("extends") : JspPageBase.class.getName();
      java.append("public final class ").append(className).append(" extends ").append(superClass);
      if ("false".equals(m_page.get("isThreadSafe")))
         java.append(" implements SingleThreadModel");
      // Declarations go into the class body ahead of _jspService.
      java.append(" {\n").append(m_declarations);
      if (m_page.containsKey("info"))
         java.append("public String getServletInfo() { return ").append(quote((String)m_page.get("info"))).append("; }\n");
      boolean session = !"false".equals(m_page.get("session"));
      String contentType = (String)m_page.get("contentType");
      if (contentType == null)
         contentType = "text/html";
      // A content type without a charset gets one: the pageEncoding value if given, else the
      // encoding the front end found, so a page without a contentType gets text/html;charset=
      // followed by that encoding.
      if (contentType.indexOf("charset=") < 0)
         contentType = contentType + ";charset=" + (m_page.containsKey("pageEncoding") ? (String)m_page.get("pageEncoding") : m_encoding);
      java.append("public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {\n");
      java.append("JspFactory _jspxFactory = ").append(JspFactoryImpl.class.getName()).append(".getDefault();\n");
      // The implicit objects are declared before the try, so that catch and finally can test
      // pageContext and scriptlets can use the objects by name.
      java.append("PageContext pageContext = null;\nServletContext application = null;\nServletConfig config = null;\nJspWriter out = null;\nObject page = this;\n");
      if (session)
         java.append("HttpSession session = null;\n");
      // Only error pages read exception, and they do so before the try.
      if ("true".equals(m_page.get("isErrorPage")))
         java.append("Throwable exception = (Throwable)request.getAttribute(").append(quote(EXCEPTION_ATTRIBUTE)).append(");\n");
      java.append("try {\nresponse.setContentType(").append(quote(contentType)).append(");\n");
      // A relative errorPage is resolved against the page's folder now; the buffer size is in
      // bytes, and autoFlush is on unless it is "false".
      java.append("pageContext = _jspxFactory.getPageContext(this, request, response, ")
         .append(m_page.containsKey("errorPage") ? quote(resolve((String)m_page.get("errorPage"))) : "null").append(", ")
         .append(session).append(", ").append(getBufferSize()).append(", ")
         .append(!"false".equals(m_page.get("autoFlush"))).append(");\n");
      java.append("application = pageContext.getServletContext();\nconfig = pageContext.getServletConfig();\nout = pageContext.getOut();\n");
      if (session)
         java.append("session = pageContext.getSession();\n");
      // The body runs inside the try, so its exceptions reach handlePageException.
      java.append(body);
      // What the page buffered is dropped, so that an error page or a 500 can still answer.
      java.append("} catch (Throwable _jspxT) {\nif (pageContext == null) throw new ServletException(_jspxT);\n")
         .append("if (out.getBufferSize() != 0) out.clearBuffer();\n")
         .append("pageContext.handlePageException(_jspxT);\n} finally {\nif (pageContext != null) _jspxFactory.releasePageContext(pageContext);\n}\n}\n}\n");
      return java.toString();
   }

   private String resolve(String path)
   {
      return path.startsWith("/") ? path : getDirectory() + path;
   }

   private int getBufferSize() throws TranslatorException
   {
      // The default is 8192 bytes and none means unbuffered; otherwise the last two characters are
      // dropped and the number is multiplied by 1024, so 16kb gives 16384. A value that is too
      // short or not a number fails as badBuffer.
      String buffer = (String)m_page.get("buffer");
      if (buffer == null)
         return 8192;
      if (buffer.equals("none"))
         return 0;
      try
      {
         return Integer.parseInt(buffer.substring(0, buffer.length() - 2).trim()) * 1024;
      }
      catch (RuntimeException e)
      {
         throw new TranslatorException(CLASS, "badBuffer", buffer, m_path);
      }
   }

   /**
    * Compiles the source into the work directory with the JDK's compiler; an error names the
    * generated line it is on.
    */
   private void compile(File java, File directory, String[] lines) throws TranslatorException
   {
      // getSystemJavaCompiler returns null on a runtime without a compiler, and the translation
      // then fails with noCompiler.
      JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
      if (compiler == null)
         throw new TranslatorException(CLASS, "noCompiler", m_javaCompiler);
      // The class path the container set up is used; without one, the JVM's own class path is.
      String classPath = m_context.getClassPath();
      List options = new ArrayList();
      options.add("-classpath");
      options.add(classPath != null ? classPath : System.getProperty("java.class.path"));
      options.add("-d");
      // -d places the class under this directory by its package.
      options.add(directory.getPath());
      options.add("-encoding");
      options.add("UTF-8");
      // -nowarn leaves warnings out of the diagnostics, and -proc:none skips annotation
      // processing.
      options.add("-nowarn");
      options.add("-proc:none");
      if (m_useSourcepath)
      {
         options.add("-sourcepath");
         options.add(directory.getPath());
      }
      DiagnosticCollector diagnostics = new DiagnosticCollector();
      StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, null);
      try
      {
         Boolean ok = compiler.getTask(null, files, diagnostics, options, null,
            files.getJavaFileObjects(new File[] { java })).call();
         if (!Boolean.TRUE.equals(ok))
         {
            StringBuffer errors = new StringBuffer();
            for (Iterator it = diagnostics.getDiagnostics().iterator(); it.hasNext();)
            {
               Diagnostic diagnostic = (Diagnostic)it.next();
               if (diagnostic.getKind() == Diagnostic.Kind.ERROR)
               {
                  int line = (int)diagnostic.getLineNumber();
                  errors.append('\n').append(diagnostic.getMessage(null));
                  if (line > 0 && line <= lines.length)
                     errors.append(": ").append(lines[line - 1].trim());
               }
            }
            throw new TranslatorException(CLASS, "compileError", m_path, errors.toString());
         }
      }
      finally
      {
         try
         {
            // The file manager is closed on every path, and a failure to close is ignored so it
            // cannot hide the compile result.
            files.close();
         }
         catch (IOException e)
         {
         }
      }
   }

   private static void write(File file, String text) throws IOException
   {
      // Written as UTF-8, matching the -encoding option that compile passes.
      OutputStream out = new FileOutputStream(file);
      try
      {
         out.write(text.getBytes("UTF-8"));
      }
      finally
      {
         out.close();
      }
   }

   /**
    * Supplies tag library information and the compile class path, and is handed to every
    * JspToXmlTranslator.
    */
   private TranslatorContext m_context;
   private String m_javaCompiler;
   private boolean m_useSourcepath;
   private File m_directory;
   private boolean m_keepXml;
   private boolean m_keepJava;
   private boolean m_keepClass;
   /**
    * Starts empty so that getURLs never returns null.
    */
   private URL[] m_urls = new URL[0];

   /**
    * Fields from here on are per translation and are reset by translate.
    */
   private String m_path;
   private String m_encoding;
   /**
    * The files read so far; copied into m_urls only when a translation succeeds.
    */
   private List m_urlList;
   private Map m_libraries;
   /**
    * Page directive values by attribute name, except import.
    */
   private Map m_page;
   private List m_imports;
   private StringBuffer m_declarations;
   /**
    * Counts the custom tags of the page to number their generated variables.
    */
   private int m_counter;
   /**
    * Stack of the handler variable names of the tags that enclose the one being generated.
    */
   private LinkedList m_parents;
   /**
    * Stack of name sets, one for each open generated block, which declare uses to avoid declaring
    * a name twice.
    */
   private LinkedList m_declared;
}
