<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<%@ page import="org.json.JSONObject" %>
<%-- A UEM tool for a workstation (DCBundlingAction, InvokeTools with operation and wsName): runs
     it through InvokeTools with the tool and the computer as data. --%>
<%
	String tool = String.valueOf(request.getAttribute("action"));
	String wsName = (String) request.getAttribute("wsName");
	String data = new JSONObject().put("action", tool).put("computerName", wsName == null ? "" : wsName).toString();
%>
<html>
<head><title><%= StringEscapeUtils.escapeHtml4(tool) %></title></head>
<body>
<h3><%= StringEscapeUtils.escapeHtml4(tool) %> on <span id="wsName"><%= StringEscapeUtils.escapeHtml4(String.valueOf(wsName)) %></span></h3>
<form method="post" action="<%= request.getContextPath() %>/DCActions.do">
<input type="hidden" name="action" value="InvokeTools">
<input type="hidden" name="data" value="<%= StringEscapeUtils.escapeHtml4(data) %>">
<p><input type="submit" value="Run"></p>
</form>
</body>
</html>
