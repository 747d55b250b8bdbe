<#ftl attributes={"description": "Email subject when a backup fails."}>
[${application.name}] <@l10n>Backup failed</@l10n><#t>
