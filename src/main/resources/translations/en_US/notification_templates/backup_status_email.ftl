<#ftl output_format="HTML" attributes={"description": "Email body when a backup fails: the error with its stack trace."}>
<html>
<body>
<p><@l10n>The backup failed</@l10n>:</p>
<#assign trace><@stacktrace throwable=exception/></#assign>
<pre>${trace?markup_string}</pre>
</body>
</html>
