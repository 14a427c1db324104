<#-- The form that publishes a service or product, or edits one (canvasurl). -->
<#include "header.ftl">
<#assign app = action.model>
<form class="service" method="post" action="/platform/developers/publishService">
<input type="hidden" name="appId" value="${app.appId?c}">
<#if (app.canvasurl)??><input type="hidden" name="canvasurl" value="${app.canvasurl?html}"></#if>
<label>Name <input name="appName" value="${((app.appName)!"")?html}"></label>
<label>Type <select name="type"><option value="0"<#if app.type == 0> selected</#if>>Service</option><option value="1"<#if app.type == 1> selected</#if>>Product</option></select></label>
<label>About <textarea name="aboutPage">${((app.aboutPage)!"")?html}</textarea></label>
<label>Tags <input name="tags" value="${((app.tags)!"")?html}"></label>
<input type="hidden" name="category" value="<#if (app.canvasurl)??>${app.category?c}<#else>${((Request.serviceCategory)!-1)?c}</#if>">
<label>Licence <select name="licenseType"><#if (action.licenseTypes)??><#list action.licenseTypes.entrySet() as e><#assign id = e.key, name = e.value><option value="${id?c}"<#if id == app.licenseType> selected</#if>>${name?html}</option></#list></#if></select></label>
<label>Price <input name="price" value="${((app.price)!"")?html}"></label>
<button>Save</button>
</form>
</body>
</html>
