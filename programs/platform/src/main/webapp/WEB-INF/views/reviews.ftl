<#-- An application's reviews: reviewer, title, comment and date. -->
<#include "header.ftl">
<ul class="reviews">
<#list (action.model.reviews)![] as r><li>${((r.reviewtitle)!"")?html}: ${((r.reviewcomment)!"")?html} (${((r.reviewer)!"")?html}, ${r.date?date})</li></#list>
</ul>
</body>
</html>
