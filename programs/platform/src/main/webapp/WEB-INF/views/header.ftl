<#-- The top of every page: the title, the header and the action's messages. -->
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${((action.title)!"Marketplace")?html}</title></head>
<body>
<h1>${((action.title)!"Marketplace")?html}</h1>
<#if (action.appHeader)??><h2>${action.appHeader?html}</h2></#if>
<#list (action.actionErrors)![] as e><p class="error">${e?html}</p></#list>
<#list (action.actionMessages)![] as m><p class="message">${m?html}</p></#list>
