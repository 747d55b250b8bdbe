<#ftl output_format="HTML" attributes={"description": "Email body when an issue gets or loses a vote: who voted, the vote count, and why you get it."}>
<html>
<body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary}</p>
<p>${from.visibleName} <#if unvote><@l10n>took back a vote</@l10n><#else><@l10n>voted for the issue</@l10n></#if>. <@l10n>Votes</@l10n>: ${votes}</p>
<#list reason.subreasons>
<p><@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items></p>
</#list>
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a></p>
</body>
</html>
