<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<%-- Password reset. Without a token: asks for the user name and mails a reset link. With the
     token of the link (/ResetPassword?token=...): sets a new password. --%>
<% String token = request.getParameter("token"); %>
<html>
<head><title>Reset password</title></head>
<body>
<% if(token == null || token.isEmpty()) { %>
<h3>Forgot your password?</h3>
<form method="post" action="/servlet/AuthenticationServlet">
<input type="hidden" name="action" value="sendPasswordResetLink">
<p>User name: <input type="text" name="username"></p>
<p>Domain: <input type="text" name="domain" value="Not in Domain"></p>
<p><input type="submit" value="Send reset link"></p>
</form>
<% } else { %>
<h3>Choose a new password</h3>
<p><a href="/servlet/AuthenticationServlet?action=getPwdPolicy&amp;token=<%= StringEscapeUtils.escapeHtml4(java.net.URLEncoder.encode(token, "UTF-8")) %>">Password rules</a></p>
<form method="post" action="/servlet/AuthenticationServlet">
<input type="hidden" name="action" value="resetPassword">
<input type="hidden" name="token" value="<%= StringEscapeUtils.escapeHtml4(token) %>">
<p>New password: <input type="password" name="newPwd"></p>
<p>Confirm new password: <input type="password" name="confirmNewPwd"></p>
<p><input type="submit" value="Set password"></p>
</form>
<% } %>
</body>
</html>
