<#ftl output_format="HTML" attributes={"description": "Email body of the test message: it names the recipient and the server."}>
<html>
<body>
<p><@l10n>Hello</@l10n> ${to.visibleName},</p>
<p><@l10n>this is a test message from</@l10n> ${application.name} <@l10n>at</@l10n> <a href="${url}">${url}</a>.</p>
</body>
</html>
