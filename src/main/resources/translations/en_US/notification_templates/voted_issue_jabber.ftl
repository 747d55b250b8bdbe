<#ftl attributes={"description": "Jabber message when an issue gets or loses a vote: who voted and the vote count."}>
${issue.id} ${issue.summary}
${Utils.getUrl(issue)}
${from.visibleName} <#if unvote><@l10n>took back a vote</@l10n><#else><@l10n>voted for the issue</@l10n></#if>. <@l10n>Votes</@l10n>: ${votes}
<#list reason.subreasons>
<@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items>
</#list>
