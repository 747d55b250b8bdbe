<#ftl attributes={"description": "Email subject when a tag is added to an issue or removed: the issue id and summary."}>
[${application.name}] ${issue.id} ${issue.summary}<#t>
