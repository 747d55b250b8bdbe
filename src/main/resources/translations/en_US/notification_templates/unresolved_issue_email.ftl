<#ftl output_format="HTML" attributes={"description": "Email body when an unresolved issue assigned to you is reported or changed: who changed what, and why you get it."}>
<html>
<body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary}</p>
<p><@l10n>An unresolved issue assigned to you</@l10n>: ${from.visibleName} <@l10n>changed it on</@l10n> ${change.when}:</p>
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
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a></p>
</body>
</html>
<#macro values list><#list list as v><#if v?has_content>${v}<#if v?has_next>, </#if></#if></#list></#macro>
