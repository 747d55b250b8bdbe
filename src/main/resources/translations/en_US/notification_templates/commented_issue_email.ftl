<#ftl output_format="HTML" attributes={"description": "Email body when a comment is added or edited: the author, the comment, and why you get it."}>
<html>
<body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary}</p>
<p>${from.visibleName} <#if comment_updated><@l10n>edited a comment</@l10n><#else><@l10n>added a comment</@l10n></#if> (<a href="${Utils.getCommentUrl(comment)}"><@l10n>open</@l10n></a>):</p>
<@wiki>${comment.text?no_esc}</@wiki>
<#list reason.subreasons>
<p><@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items></p>
</#list>
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Notification settings</@l10n></a></p>
</body>
</html>
