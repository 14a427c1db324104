<%-- Where the logo upload sends the browser: whether the logo was stored, the logo itself and the way back to the application's page. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %>
<% String canvas = URLEncoder.encode(String.valueOf(request.getParameter("canvasurl")), "UTF-8"); %>
<html><head><title>Logo</title></head><body>
<% if ("true".equals(request.getParameter("success"))) { %>
<p>The logo is uploaded.</p>
<p><img src="<%= request.getContextPath() %>/platform/public/displayLogo?canvasurl=<%= canvas %>" alt="logo"></p>
<% } else { %>
<p>The logo was not uploaded.</p>
<% } %>
<p><a href="<%= request.getContextPath() %>/platform/public/showAppInfo?canvasurl=<%= canvas %>">Back to the application</a></p>
</body></html>
