<#ftl attributes={"description": "Jabber message when a tag is added to an issue or removed: who did it and the tag."}>
${issue.id} ${issue.summary}
${Utils.getUrl(issue)}
${from.visibleName} <#if untag><@l10n>removed the tag</@l10n><#else><@l10n>added the tag</@l10n></#if> ${tag.name}
<#list reason.subreasons>
<@l10n>You get this notification because of</@l10n>: <#items as r>${r.name}<#sep>, </#items>
</#list>
