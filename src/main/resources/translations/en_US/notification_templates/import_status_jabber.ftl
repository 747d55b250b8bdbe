<#ftl attributes={"description": "Jabber message when the status of an import changes: the project, the message and the error."}>
<@l10n>Import into</@l10n> ${project.name}: ${message}
${Utils.getIssuesUrl(project)}
<#if exception??>
<@stacktrace throwable=exception/>
</#if>
