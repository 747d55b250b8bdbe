<#ftl attributes={"description": "Jabber message when a backup fails: the error with its stack trace."}>
<@l10n>The backup failed</@l10n>:
<@stacktrace throwable=exception/>
