<#ftl attributes={"description": "Email subject when an issue gets or loses a vote: the issue id and summary."}>
[${application.name}] ${issue.id} ${issue.summary}<#t>
