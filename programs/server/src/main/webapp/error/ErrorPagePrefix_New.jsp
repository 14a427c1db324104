<%-- The full error page (ZDBErrorServlet includes it): the message, the error's code and id from the request attributes ERROR_MSG,
     REQ_ERROR_CODE and ERRORID (escaped by the servlet), and a link back BACK steps in the browser's history. --%>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<h1>Error</h1>
<p class="error-message">${ERROR_MSG}</p>
<p class="error-details">Error code: ${REQ_ERROR_CODE} &middot; Error id: ${ERRORID}</p>
<p><a href="javascript:history.go(${empty BACK ? -1 : BACK})">Back</a></p>
</body>
</html>
