<#-- The confirmation before an application is installed: the application, its licence, and the install button. -->
<#include "header.ftl">
<#assign app = action.model>
<form class="install" method="post" action="/platform/apps/install">
<input type="hidden" name="ownerzuid" value="${((app.ownerzuid)!0)?c}">
<input type="hidden" name="callbackUrl" value="${((app.callbackUrl)!"")?html}">
<p>${((app.appName)!"")?html} (${((app.ownername)!"")?html})</p>
<p class="license" data-license-type="${app.licenseType}">${((app.price)!"")?html}</p>
<button>Install</button>
</form>
</body>
</html>
