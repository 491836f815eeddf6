<%@ taglib uri="/WEB-INF/xtf.tld" prefix="xtf" %>
<%-- The greeting of the name parameter through the transformation the page names (html, text
     or wml; text by default), with the content type the type parameter gives, if any. --%>
<% String xml = "<greeting xmlns=\"urn:hpas:sample\"><to>" + request.getParameter("name") + "</to></greeting>";
   String transformation = request.getParameter("transformation"); %>
<xtf:transform inputXML="<%= xml %>" transformationName='<%= transformation == null ? "text" : transformation %>'
  type='<%= request.getParameter("type") %>' outputContentVarName="greeting" transformationXMLFile="file:target/webapps/sample/WEB-INF/xtf/sample.trf.xml"/>
<p>Transformed: <%= pageContext.getAttribute("greeting") %></p>
