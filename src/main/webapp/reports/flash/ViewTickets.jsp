<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, java.util.Map, com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The requests behind a report chart's slice: the request attribute TICKETS, a list of maps
     with WORKORDERID, TITLE, Mode, Stat, Technician and SLA. --%>
<table class="tickets">
<tr><th>ID</th><th>Title</th><th>Mode</th><th>Status</th><th>Technician</th><th>SLA</th></tr>
<% for (Object item : (List) request.getAttribute("TICKETS")) {
     Map ticket = (Map) item; %>
<tr><% for (String key : new String[] {"WORKORDERID", "TITLE", "Mode", "Stat", "Technician", "SLA"}) { %><td><%= ticket.get(key) == null ? "" : XSSEncoder.getInstance().encodeHTML(String.valueOf(ticket.get(key))) %></td><% } %></tr>
<% } %>
</table>
