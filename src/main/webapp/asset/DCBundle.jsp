<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Download and deploy the bundled UEM server (DCBundlingAction, show_dc_bundle_page). --%>
<html>
<head><title>Deploy the UEM server</title></head>
<body>
<h3>Deploy the UEM server</h3>
<p><a href="<%= request.getContextPath() %>/DCActions.do?action=show_dc_license_agreement">Licence agreement</a></p>
<form method="post" action="<%= request.getContextPath() %>/DCActions.do">
<input type="hidden" name="action" value="download">
<p><input type="submit" value="Download and install"></p>
</form>
<p><a href="<%= request.getContextPath() %>/DCActions.do?action=status">Deployment status</a></p>
</body>
</html>
