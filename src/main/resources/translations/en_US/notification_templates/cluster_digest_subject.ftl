<#ftl attributes={"description": "Email subject for a digest of changes to a duplicate cluster: the root issue id and summary."}>
[${application.name}] ${header}: ${issue.id} ${issue.summary}<#t>
