<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<html>
<head><title>Error</title></head>
<body>
<h3>The request could not be completed.</h3>
<p id="errormsg"><%= StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("ErrorMsg"))) %></p>
</body>
</html>
