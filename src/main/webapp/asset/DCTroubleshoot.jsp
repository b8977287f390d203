<%@ page contentType="text/html; charset=UTF-8" %>
<%-- When the UEM server is not deployed or cannot be reached (DCBundlingAction, troubleshoot). --%>
<html>
<head><title>UEM server troubleshooting</title></head>
<body>
<h3>UEM server troubleshooting</h3>
<ul>
<li><a href="<%= request.getContextPath() %>/DCActions.do?action=status">Deployment status and errors</a></li>
<li><a href="<%= request.getContextPath() %>/DCActions.do?action=getDcHttpsStatus">Whether the server is reached over HTTPS</a></li>
<li><a href="<%= request.getContextPath() %>/DCActions.do?action=get_dc_download_link">Download the UEM server by hand</a></li>
</ul>
</body>
</html>
