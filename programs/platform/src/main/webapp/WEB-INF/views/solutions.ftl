<#-- The recent or popular services and products of the marketplace. -->
<#include "header.ftl">
<#import "apps.ftl" as a>
<#if action.requestUri?contains("Recent")><@a.apps action.recentSolutions "recent"/><#else><@a.apps action.popularSolutions "popular"/></#if>
</body>
</html>
