<#ftl output_format="HTML" attributes={"description": "Email body for a digest of changes to an issue: who changed what, why you get it, and links."}>
<html>
<body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary}</p>
<p>${from.visibleName} <@l10n>changed the issue on</@l10n> ${change.when}:</p>
<ul>
<#list change.events as e>
<#assign category = e.adaptedEventCategory.name>
<#if category == "comments">
  <li><a href="${Utils.getCommentUrl(e.comment)}"><@l10n>Comment</@l10n></a>: <@wiki>${e.comment.text?no_esc}</@wiki></li>
<#elseif category == "description">
  <li><@l10n>Description</@l10n>: <@diff oldText=e.event.oldPropertyValue newText=e.event.newPropertyValue insStyle="background-color: #dfd;" delStyle="background-color: #fdd;"/></li>
<#elseif category == "created">
  <li><@l10n>Created the issue</@l10n></li>
<#else>
  <li>${e.name}: <@values e.removedPresentation/> &rarr; <@values e.addedPresentation/></li>
</#if>
</#list>
</ul>
<#list reason.subreasons>
<p><@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items></p>
</#list>
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a> | <a href="${Utils.getSettingUrlWithMute(to, issue)}"><@l10n>Mute this issue</@l10n></a></p>
</body>
</html>
<#macro values list><#list list as v><#if v?has_content>${v}<#if v?has_next>, </#if></#if></#list></#macro>
