<#-- The HTML or XML that the action composed itself. -->
${(action.content)!""}
