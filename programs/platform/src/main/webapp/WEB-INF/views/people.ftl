<#-- A developer's users (their names), customers (names) or clients (workspace id and name). -->
<#include "header.ftl">
<ul class="people">
<#if (action.myUsers)??><#list action.myUsers as u><li>${((u.name)!"")?html}</li></#list>
<#elseif (action.myCustomers)??><#list action.myCustomers as name><li>${name?html}</li></#list>
<#else><#if (action.properties)??><#list action.properties.entrySet() as e><#assign zid = e.key, name = e.value><li data-zid="${zid?c}">${name?html}</li></#list></#if>
</#if>
</ul>
</body>
</html>
