<%-- The page that Google's sign-in returns to when an edited BigQuery connection is authorised again (ZRCloudDBAPI.getOAuth2EditRedirectURL). --%>
<% request.setAttribute("ISEDIT", "TRUE"); %><%@ include file="CloudDBOAuth2ResponseRedirect.jsp" %>
