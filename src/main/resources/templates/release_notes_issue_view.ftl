<span class="rn-id">${issue.id}</span> <span class="rn-summary">${(issue.summary!"")?html}</span>
<#if showDescription && issue.description??>
<div class="rn-description"><@wiki>${issue.description}</@wiki></div>
</#if>
<#if showComments>
<#list issue.comments as comment>
<div class="rn-comment"><span class="rn-author">${comment.author.visibleName?html}</span>: <@wiki>${comment.text}</@wiki></div>
</#list>
</#if>
