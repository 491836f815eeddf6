<%@ page isErrorPage="true" %>
<html><body><p>Sorry: <%= exception.getMessage() %></p></body></html>
