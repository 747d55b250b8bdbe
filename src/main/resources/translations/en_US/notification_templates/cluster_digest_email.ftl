<#ftl output_format="HTML" attributes={"description": "Email body for a digest of changes to a duplicate cluster: each changed issue, who changed what, and why you get it."}>
<html>
<body>
<p><@l10n>Duplicates of</@l10n> <a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary} <@l10n>changed</@l10n>:</p>
<#list changes as change>
<p><a href="${Utils.getUrl(change.issue)}">${change.issue.id}</a> ${change.issue.summary}, ${change.author.visibleName} <@l10n>on</@l10n> ${change.when}:</p>
<ul>
<#list change.events as e>
<#assign category = e.adaptedEventCategory.name>
<#if category == "comments">
  <li><a href="${Utils.getCommentUrl(e.comment)}"><@l10n>Comment</@l10n></a>: <@wiki>${e.comment.text?no_esc}</@wiki></li>
<#elseif category == "created">
  <li><@l10n>Created the issue</@l10n></li>
<#else>
  <li>${e.name}: <@values e.removedPresentation/> &rarr; <@values e.addedPresentation/></li>
</#if>
</#list>
</ul>
</#list>
<#list reason.subreasons>
<p><@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items></p>
</#list>
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a></p>
</body>
</html>
<#macro values list><#list list as v><#if v?has_content>${v}<#if v?has_next>, </#if></#if></#list></#macro>
