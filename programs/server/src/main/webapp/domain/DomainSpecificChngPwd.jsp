<%-- The page that a forgotten-password mail links to (DMLoginAction): the new password, posted with the mail's digest to the change. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Change password</title></head>
<body>
<form method="post" action="<%= request.getContextPath() %>/ZDBCustomDomainLogin.ma">
  <input type="hidden" name="ZDBACTION" value="changepass">
  <input type="hidden" name="digest" value="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("digest"))) %>">
  <label>New password <input type="password" name="password"></label>
  <label>Again <input type="password" name="repassword"></label>
  <input type="submit" value="Change">
</form>
</body>
</html>
