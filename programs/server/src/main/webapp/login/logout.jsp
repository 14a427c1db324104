<%-- Signs the user out: the session goes, then the sign-in page (back to serviceurl after it). --%>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
	session.invalidate();
	String serviceUrl = request.getParameter("serviceurl");
	response.sendRedirect(request.getContextPath() + "/login/login.jsp" + (serviceUrl == null ? "" : "?serviceurl=" + java.net.URLEncoder.encode(serviceUrl, "UTF-8")));
%>
