<%@ taglib uri="http://hpas.example/samples/tags" prefix="s" %>
<%@ taglib uri="/WEB-INF/tags.tld" prefix="t" %>
<s:repeat times="3" var="i">[<%= i %>]</s:repeat>
<t:upper>shout <%= 1 + 1 %></t:upper>
