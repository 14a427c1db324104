<#-- The users who installed an application, with the version each has. -->
<#include "header.ftl">
<ul class="installers">
<#list (action.installers)![] as i><li>${((i.username)!"")?html} (${(i.version)!""})</li></#list>
</ul>
</body>
</html>
