<jsp:forward page="part.jsp"><jsp:param name="from" value="forward"/></jsp:forward>
