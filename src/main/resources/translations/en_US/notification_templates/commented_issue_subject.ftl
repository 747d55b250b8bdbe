<#ftl attributes={"description": "Email subject when an issue is commented: the issue id and summary."}>
[${application.name}] ${issue.id} ${issue.summary}<#t>
