<#ftl output_format="HTML" attributes={"description": "Email body when the status of an import changes: the project, the message and the error."}>
<html>
<body>
<p><@l10n>Import into</@l10n> <a href="${Utils.getIssuesUrl(project)}">${project.name}</a>: ${message}</p>
<#if exception??>
<#assign trace><@stacktrace throwable=exception/></#assign>
<pre>${trace?markup_string}</pre>
</#if>
</body>
</html>
