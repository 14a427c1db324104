<#-- The developer's reports: his applications published to clients, each with a link to the users who installed it. -->
<#include "header.ftl">
<ul class="reports">
<#list (action.privatePublishedApplications)![] as app><li><a href="/platform/projects/getInstalled_Users?appId=${app.appId?c}">${((app.appName)!"")?html}</a></li></#list>
</ul>
</body>
</html>
