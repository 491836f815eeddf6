<%-- The front of the XTF servlet: the greeting of the name parameter, as XML in the request
     attribute the servlet reads; without a name the input is empty. --%>
<% String name = request.getParameter("name");
   request.setAttribute("xtf.input", name == null ? "" : "<greeting xmlns=\"urn:hpas:sample\"><to>" + name + "</to></greeting>"); %>
<jsp:forward page="/xtf"/>
