<%-- The sign-in page that the licence and session filters send users to: the login name and password go to the login servlet
     (TASK=getTicket), which asks the sign-in server for a ticket; with one the browser goes on to the service URL (default /). --%>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<form id="signin" method="post" action="${pageContext.request.contextPath}/ZROPLoginServlet">
  <input type="hidden" name="TASK" value="getTicket">
  <p><label>Login name <input type="text" name="loginName" autocomplete="username" required></label></p>
  <p><label>Password <input type="password" name="password" autocomplete="current-password" required></label></p>
  <p><button type="submit">Sign in</button></p>
  <p id="message" role="alert"></p>
</form>
<script>
document.getElementById("signin").addEventListener("submit", function (event) {
  event.preventDefault();
  var form = event.target;
  fetch(form.action, {method: "POST", body: new URLSearchParams(new FormData(form))})
    .then(function (response) { return response.json(); })
    .then(function (result) {
      if (result.RESULT === "TRUE") {
        location.href = new URLSearchParams(location.search).get("serviceurl") || "${pageContext.request.contextPath}/";
      } else {
        document.getElementById("message").textContent = result.message || "The login name or password is wrong.";
      }
    })
    .catch(function () { document.getElementById("message").textContent = "The sign-in failed."; });
});
</script>
</body>
</html>
