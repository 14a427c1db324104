<#-- An application's gallery page: the application (info), its help documents and the applications like it. -->
<#include "header.ftl">
<#import "apps.ftl" as a>
<#assign app = action.model>
<div class="app" data-app-id="${app.appId?c}">
<h3>${((app.appName)!"")?html}</h3>
<p class="developer">${((app.ownername)!"")?html}</p>
<p class="about">${((app.aboutPage)!"")?html}</p>
<p class="tags">${((app.tags)!"")?html}</p>
<p class="version">${(app.version)!0}</p>
<p class="license" data-license-type="${app.licenseType}">${((app.price)!"")?html}</p>
<p class="rating">${(app.rating)!0}</p>
</div>
<ul class="documents">
<#if (action.helpDocs)??><#list action.helpDocs.entrySet() as e><#assign id = e.key, name = e.value><li><a href="/platform/public/displayHelpDoc?DocId=${id?c}">${name?html}</a></li></#list></#if>
</ul>
<h3>Similar</h3>
<@a.apps action.similarApplications "similar"/>
</body>
</html>
