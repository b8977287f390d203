<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The UEM integration (DCBundlingAction without an action): its status, agent settings and the
     agents to download. --%>
<html>
<head><title>UEM integration</title></head>
<body>
<h3>UEM integration</h3>
<ul>
<li><a href="<%= request.getContextPath() %>/DCActions.do?action=status">Status</a></li>
<li><a href="<%= request.getContextPath() %>/DCActions.do?action=get_agent_settings">Agent settings</a></li>
<li>Agents: <a href="<%= request.getContextPath() %>/DCActions.do?action=download_windows_agent">Windows</a>,
<a href="<%= request.getContextPath() %>/DCActions.do?action=download_linux_agent">Linux</a>,
<a href="<%= request.getContextPath() %>/DCActions.do?action=download_mac_agent">Mac</a></li>
<li><a href="<%= request.getContextPath() %>/DCActions.do?action=show_dc_bundle_page">Deploy the UEM server</a></li>
</ul>
</body>
</html>
