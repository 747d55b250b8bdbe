<#ftl attributes={"description": "Jabber message when an issue is reported: the reporter and the description."}>
${issue.id} ${issue.summary}
${Utils.getUrl(issue)}
${from.visibleName} <@l10n>reported the issue</@l10n>.
<#if issue.description?has_content>
${issue.description}
</#if>
<#list reason.subreasons>
<@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items>
</#list>
