<#-- The page every action result shows: its title, header, messages, content and what it lists (applications, services, developers, pages, project requirements, imported forms). -->
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${((action.title)!"Marketplace")?html}</title></head>
<body>
<h1>${((action.title)!"Marketplace")?html}</h1>
<#if (action.appHeader)??><h2>${action.appHeader?html}</h2></#if>
<#list (action.actionErrors)![] as e><p class="error">${e?html}</p></#list>
<#list (action.actionMessages)![] as m><p class="message">${m?html}</p></#list>
<#if (action.applications)??>
<ul class="applications">
<#list action.applications as app><li data-app-id="${app.appId?c}">${((app.appName)!"")?html}</li></#list>
</ul>
</#if>
<#if (action.services)??>
<ul class="services">
<#list action.services as app><li data-app-id="${app.appId?c}">${((app.appName)!"")?html}</li></#list>
</ul>
</#if>
<#if (action.developers)??>
<ul class="developers">
<#list action.developers as developer><li class="developer">${((developer.ownername)!"")?html}</li></#list>
</ul>
</#if>
<#if (Request.applicationPages)??>
<ul class="pages">
<#list Request.applicationPages.entrySet() as e><li data-page-id="${e.key?c}">${e.value?html}</li></#list>
</ul>
</#if>
<#if (action.allRequirements)?? || (action.myRequirements)??>
<ul class="requirements">
<#list (action.allRequirements)!(action.myRequirements) as r><li data-id="${r.ID?c}">${(r.Title!"")?html} (${(r.Status!"")?html})</li></#list>
</ul>
</#if>
<#if (Request.appTitle)??>
<p class="login">${Request.appTitle?html}: ${Request.appDescription?html} <a href="${Request.accountsUrl?html}">Sign in</a></p>
</#if>
<#if (Request.ZCSTATUS)??><p class="status" data-file-path="${(Request.FILE_PATH!"")?html}">${Request.ZCSTATUS?html}</p></#if>
<#if (Request.ALLFORMDETAILS)??>
<ul class="forms">
<#list Request.ALLFORMDETAILS?values as form><li>${form.name?html}: <#list form.fields?values as field>${field.name?html}<#sep>, </#sep></#list></li></#list>
</ul>
</#if>
<#if (action.content)??><div class="content">${action.content}</div></#if>
</body>
</html>
