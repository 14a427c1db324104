<#-- A list of applications (ApplicationInfo): each one's name, developer and link to its gallery page. -->
<#macro apps list cls>
<ul class="${cls}">
<#list list![] as app><li data-app-id="${app.appId?c}"><a href="/platform/public/showAppInfo?canvasurl=${((app.canvasurl)!"")?url('UTF-8')}">${((app.appName)!"")?html}</a> (${((app.ownername)!"")?html})</li></#list>
</ul>
</#macro>
