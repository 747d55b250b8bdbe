<#ftl attributes={"description": "Email subject when the status of an import changes: the project."}>
[${application.name}] <@l10n>Import into</@l10n> ${project.name}<#t>
