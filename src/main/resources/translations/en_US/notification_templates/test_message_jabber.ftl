<#ftl attributes={"description": "Jabber test message: it names the recipient and the server."}>
<@l10n>Hello</@l10n> ${to.visibleName}, <@l10n>this is a test message from</@l10n> ${application.name} <@l10n>at</@l10n> ${url}
