<#ftl output_format="HTML" attributes={"description": "Email body when a tag is added to an issue or removed: who did it, the tag, and why you get it."}>
<html>
<body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary}</p>
<p>${from.visibleName} <#if untag><@l10n>removed the tag</@l10n><#else><@l10n>added the tag</@l10n></#if> <a href="${Utils.getTaggedIssuesUrl(tag)}">${tag.name}</a>.</p>
<#list reason.subreasons>
<p><@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items></p>
</#list>
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a></p>
</body>
</html>
