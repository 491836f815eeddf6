<jsp:root xmlns:jsp="http://java.sun.com/JSP/Page" version="1.2">
<jsp:directive.page contentType="text/plain"/>
<jsp:scriptlet>int n = 6 * 7;</jsp:scriptlet>
<jsp:text>XML syntax: </jsp:text><jsp:expression>n</jsp:expression>
</jsp:root>
