<%-- The message page that the data sheet forwards a plugin domain's user to: targetPage (inActiveUser: the user is not among the
     active users; invalidUser: the workspace is not shared to the user) and adminsList, the addresses to ask for access. --%>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.adventnet.client.util.EscapeUtil" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>No access</title></head>
<body>
<h1 id="targetPage"><%= EscapeUtil.escSplCharsAsHTML(String.valueOf(request.getAttribute("targetPage"))) %></h1>
<p>Ask for access: <span id="adminsList"><%= EscapeUtil.escSplCharsAsHTML(String.valueOf(request.getAttribute("adminsList"))) %></span></p>
</body>
</html>
