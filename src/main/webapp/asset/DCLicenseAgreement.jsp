<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.jsoup.Jsoup" %>
<%@ page import="org.jsoup.safety.Safelist" %>
<%-- The licence agreement of the UEM server, as its page gives it (DCBundlingAction,
     show_dc_license_agreement: agreement_content), without scripts. --%>
<html>
<head><title>Licence agreement</title></head>
<body>
<div id="agreement"><%= Jsoup.clean(String.valueOf(request.getAttribute("agreement_content")), Safelist.relaxed()) %></div>
</body>
</html>
