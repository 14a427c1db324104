<#-- The forum post of a project requirement: what the project needs and who posted it. -->
<h3>${(projectInfo.projecttitle!"")?html}</h3>
<p>${(projectInfo.projectdesc!"")?html}</p>
<ul>
<li>Category: ${(projectInfo.projectcate!"")?html}</li>
<li>Requirement: ${(projectInfo.recuritmenttype!"")?html}, ${(projectInfo.projecttype!"")?html}</li>
<#if projectInfo.projectbudget??><li>Budget: ${projectInfo.projectbudget?html}</li></#if>
<#if projectInfo.projecttimespan??><li>Time span: ${projectInfo.projecttimespan?html}</li></#if>
<#if filePath??><li>Supporting document: ${filePath?html}</li></#if>
</ul>
<p>Posted by ${(ownername!"")?html}</p>
