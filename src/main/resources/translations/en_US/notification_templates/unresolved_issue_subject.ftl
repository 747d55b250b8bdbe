<#ftl attributes={"description": "Email subject when an unresolved issue assigned to you is reported or changed: the issue id and summary."}>
[${application.name}] ${issue.id} ${issue.summary}<#t>
