<#-- The first step of the import: the link that signs the user in to his space. -->
<#include "header.ftl">
<p class="signin"><a href="${((Request.signInURL)!"")?html}">${((Request.sharedBy)!"")?html}</a></p>
</body>
</html>
