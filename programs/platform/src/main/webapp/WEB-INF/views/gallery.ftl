<#-- The gallery's home: its popular and its recent applications. -->
<#include "header.ftl">
<#import "apps.ftl" as a>
<h3>Popular</h3>
<@a.apps action.popularApplications "popular"/>
<h3>Recent</h3>
<@a.apps action.recentApplications "recent"/>
</body>
</html>
