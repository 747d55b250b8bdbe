<#ftl attributes={"description": "Jabber message when a comment is added or edited: the author and the comment."}>
${issue.id} ${issue.summary}
${Utils.getCommentUrl(comment)}
${from.visibleName} <#if comment_updated><@l10n>edited a comment</@l10n><#else><@l10n>added a comment</@l10n></#if>:
${comment.text}
<#list reason.subreasons>
<@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items>
</#list>
