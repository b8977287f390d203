<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<%@ page import="org.json.JSONArray" %>
<%@ page import="org.json.JSONObject" %>
<%-- A purchase request for its approver (PRApprovalAction, operation=get): the request, its items
     and approval levels, and the form that approves or rejects it. --%>
<%!
	private static String esc(Object value)
	{
		return value == null || value == JSONObject.NULL ? "" : StringEscapeUtils.escapeHtml4(String.valueOf(value));
	}
%>
<%
	JSONObject pr = ((JSONObject) request.getAttribute("jsonObject")).getJSONObject("purchaserequests");
	JSONArray items = pr.optJSONArray("items");
	JSONArray levels = pr.optJSONArray("approval_levels");
%>
<html>
<head><title>Purchase request #<%= esc(request.getAttribute("requestId")) %></title></head>
<body>
<h3>Purchase request #<%= esc(request.getAttribute("requestId")) %></h3>
<table>
<tr><td>Status</td><td id="status"><%= esc(pr.getJSONObject("request_status").opt("name")) %></td></tr>
<tr><td>Requester</td><td><%= esc(pr.getJSONObject("requester").opt("name")) %></td></tr>
<% if(pr.has("vendor")) { %><tr><td>Vendor</td><td><%= esc(pr.getJSONObject("vendor").opt("name")) %></td></tr><% } %>
</table>
<h4>Items</h4>
<table border="1" id="items">
<tr><th>Name</th><th>Description</th><th>Part No</th><th>Quantity</th><th>Estimated cost</th></tr>
<% for(int i = 0; items != null && i < items.length(); i++) { JSONObject item = items.getJSONObject(i); %>
<tr><td><%= esc(item.opt("name")) %></td><td><%= esc(item.opt("description")) %></td><td><%= esc(item.opt("part_no")) %></td><td><%= esc(item.opt("quantity")) %></td><td><%= esc(item.opt("estimated_cost")) %></td></tr>
<% } %>
</table>
<h4>Approvals</h4>
<table border="1">
<tr><th>Level</th><th>Approver</th><th>Status</th><th>Comments</th></tr>
<% for(int i = 0; levels != null && i < levels.length(); i++) { JSONArray approvals = levels.getJSONObject(i).getJSONArray("approvals");
	for(int j = 0; j < approvals.length(); j++) { JSONObject approval = approvals.getJSONObject(j); %>
<tr><td><%= esc(levels.getJSONObject(i).opt("level")) %></td><td><%= esc(approval.getJSONObject("approver").opt("name")) %></td><td><%= esc(approval.getJSONObject("status").opt("name")) %></td><td><%= esc(approval.opt("comments")) %></td></tr>
<% } } %>
</table>
<form method="post" action="<%= request.getContextPath() %>/PRApprovalAction.do">
<input type="hidden" name="requestId" value="<%= esc(request.getAttribute("requestId")) %>">
<input type="hidden" name="approverId" value="<%= esc(request.getAttribute("approverId")) %>">
<input type="hidden" name="approvalLevel" value="<%= esc(request.getAttribute("approvalLevel")) %>">
<% if(request.getAttribute("oboApprId") != null) { %><input type="hidden" name="oboApprId" value="<%= esc(request.getAttribute("oboApprId")) %>"><% } %>
<% if(request.getAttribute("KEY") != null) { %><input type="hidden" name="KEY" value="<%= esc(request.getAttribute("KEY")) %>"><% } %>
<p>Notify: <input type="text" name="mailIds" size="60" value="<%= esc(request.getAttribute("MAILIDS")) %>"></p>
<p>Comments:<br><textarea name="description" rows="4" cols="60"></textarea></p>
<button type="submit" name="operation" value="approve">Approve</button>
<button type="submit" name="operation" value="reject">Reject</button>
</form>
</body>
</html>
