<#-- The form that publishes an application to the gallery, or privately to the developer's clients. -->
<#include "header.ftl">
<#assign app = action.model>
<form class="publish" method="post" action="/platform/home/publish">
<input type="hidden" name="appId" value="${app.appId?c}">
<input type="hidden" name="callbackUrl" value="${((app.callbackUrl)!"")?html}">
<p>${((app.appName)!"")?html}</p>
<label>About <textarea name="aboutPage">${((app.aboutPage)!"")?html}</textarea></label>
<label>Tags <input name="tags" value="${((app.tags)!"")?html}"></label>
<label>Category <select name="category"><#if (action.categories)??><#list action.categories.entrySet() as e><#assign id = e.key, name = e.value><option value="${id?c}"<#if id?c == app.category?c> selected</#if>>${name?html}</option></#list></#if></select></label>
<label>Licence <select name="licenseType"><#if (action.licenseTypes)??><#list action.licenseTypes.entrySet() as e><#assign id = e.key, name = e.value><option value="${id?c}"<#if id == app.licenseType> selected</#if>>${name?html}</option></#list></#if></select></label>
<label>Price <input name="price" value="${((app.price)!"")?html}"></label>
<#if app.privatePublish>
<input type="hidden" name="privatePublish" value="true">
<#if (action.properties)??><#list action.properties.entrySet() as e><#assign zid = e.key, name = e.value><label><input type="checkbox" name="myclients" value="${zid?c}">${name?html}</label></#list></#if>
</#if>
<button>Publish</button>
</form>
</body>
</html>
