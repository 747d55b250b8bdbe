<#ftl output_format="HTML" attributes={"description": "Email body when an issue is reported: the reporter, the description, and why you get it."}>
<html>
<body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary}</p>
<p>${from.visibleName} <@l10n>reported the issue</@l10n>.</p>
<#if issue.description?has_content>
<@wiki>${issue.description?no_esc}</@wiki>
</#if>
<#list reason.subreasons>
<p><@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items></p>
</#list>
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a></p>
</body>
</html>
