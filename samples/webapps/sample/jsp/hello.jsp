<%@ page contentType="text/html; charset=UTF-8" import="java.util.Date, com.hp.mwlabs.samples.Greeting" errorPage="error.jsp" %>
<%-- A page with each kind of element: directive, declaration, scriptlet, expression,
     a static include, jsp:include with jsp:param, and a bean. --%>
<%! private int m_visits; %>
<% String name = request.getParameter("name"); if (name == null) name = "World"; %>
<jsp:useBean id="greeting" class="com.hp.mwlabs.samples.Greeting" scope="request"/>
<jsp:setProperty name="greeting" property="*"/>
<% if ("yes".equals(request.getParameter("fail"))) throw new IllegalStateException("asked to fail"); %>
<html><body>
<h1>Hello, <%= name %>!</h1>
<p>Visits: <%= ++m_visits %>. Greeting: <jsp:getProperty name="greeting" property="text"/></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
<jsp:include page="part.jsp" flush="true"><jsp:param name="from" value="hello"/></jsp:include>
</body></html>
