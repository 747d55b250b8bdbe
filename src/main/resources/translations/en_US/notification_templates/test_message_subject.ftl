<#ftl attributes={"description": "Email subject of the test message."}>
[${application.name}] <@l10n>Test message</@l10n><#t>
