<#ftl attributes={"description": "Jabber message for a digest of changes to a duplicate cluster: each changed issue and who changed what."}>
<@l10n>Duplicates of</@l10n> ${issue.id} ${issue.summary} <@l10n>changed</@l10n>:
<#list changes as change>
${change.issue.id} ${change.issue.summary}, ${change.author.visibleName} <@l10n>on</@l10n> ${change.when}:
<#list change.events as e>
<#assign category = e.adaptedEventCategory.name>
<#if category == "comments">
- <@l10n>Comment</@l10n>: ${e.comment.text}
<#elseif category == "created">
- <@l10n>Created the issue</@l10n>
<#else>
- ${e.name}: <@values e.removedPresentation/> -> <@values e.addedPresentation/>
</#if>
</#list>
${Utils.getUrl(change.issue)}
</#list>
<#list reason.subreasons>
<@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items>
</#list>
<#macro values list><#list list as v><#if v?has_content>${v}<#if v?has_next>, </#if></#if></#list></#macro>
