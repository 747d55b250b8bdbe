<#ftl attributes={"description": "Email subject for a digest of changes to an issue: the issue id and summary."}>
[${application.name}] ${issue.id} ${issue.summary}<#t>
