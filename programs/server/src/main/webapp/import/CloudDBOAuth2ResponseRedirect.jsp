<%-- The page that Google's sign-in returns to when a BigQuery connection is authorised (ZRCloudDBAPI.getOAuth2RedirectURL): it shows
     the code or the error returned, and posts the code to the cloud database action (OAUTHCALLBACK), which answers the access token.
     ISEDIT is TRUE when the connection is being edited (CloudDBOAuth2EditResponseRedirect.jsp), else FALSE. --%>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.adventnet.client.util.EscapeUtil" %>
<% String isEdit = "TRUE".equals(request.getAttribute("ISEDIT")) ? "TRUE" : "FALSE"; String code = request.getParameter("code"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Authorisation</title></head>
<body>
<h1>Authorisation</h1>
<p id="error"><%= EscapeUtil.escSplCharsAsHTML(request.getParameter("error") == null ? "" : request.getParameter("error")) %></p>
<form method="post" action="<%= request.getContextPath() %>/ZRCloudDBAction.ma">
  <input type="hidden" name="ZDBACTION" value="OAUTHCALLBACK">
  <input type="hidden" name="ISEDIT" value="<%= isEdit %>">
  <label>OAUTHCODE <input type="text" name="OAUTHCODE" value="<%= EscapeUtil.escSplCharsAsHTML(code == null ? "" : code) %>"></label>
  <input type="submit">
</form>
</body>
</html>
