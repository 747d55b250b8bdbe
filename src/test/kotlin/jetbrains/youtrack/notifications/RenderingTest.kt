/*
 * Renders notification templates through the host's beans directly, without HTTP. The tests cover
 * the predefined subject, email and Jabber templates for an issue change, user-defined templates
 * that override the predefined ones globally or per project, preview rendering of edited content
 * with test data, the variables a shared template component offers, and HTML-to-plain-text
 * conversion. Issues and users are created inside txn. Rendering that depends on the recipient
 * runs under a temporary server principal through asUser, which always clears that principal
 * afterwards. issueWithChange records the changes inside the transaction and flushes them only
 * after it has returned.
 */
package jetbrains.youtrack.notifications

import jetbrains.charisma.plugins.IPlainTextUtil
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.controller.NotificationTemplatePreviewRenderer
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import jetbrains.youtrack.notifications.controller.TemplatePreviewException
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationGroup
import jetbrains.youtrack.notifications.main.TestDataBuilder
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdWatchRule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import webr.framework.controller.CentralManager

class RenderingTest {
    @Suppress("UNCHECKED_CAST")
    private fun <T> bean(name: String) = TestHost.host.let { ServiceLocator.getBean(name) as T }

    /**
     * The full name is the login in upper case, so reporter "repRNDR" shows as "REPRNDR" in the
     * rendered email.
     */
    private fun user(login: String, permissions: String = "READ_ISSUE") = XdUser.new {
        this.login = login
        fullName = login.uppercase()
        email = "$login@example.com"
        entity.setProperty("permissions", permissions)
    }

    /** Runs [block] as [user], as the sending jobs and the preview do. */
    private fun <T> asUser(user: XdUser, block: () -> T): T {
        val principals = bean<PrincipalManager>("principalManager")
        // The principal is set on the manager and must be unset again; the finally clause does
        // this even when block throws, so later code does not run as this user.
        principals.setTemporaryServerPrincipal(user.entity)
        try {
            return block()
        } finally {
            principals.unsetTemporaryServerPrincipal()
        }
    }

    /** An issue of a new project whose reporter changed its summary; the change is flushed to the consumers. */
    private fun issueWithChange(code: String, change: (XdIssue) -> Unit = {}): XdIssue {
        val dispatcher = bean<EventMergeDispatcher>("eventMergeDispatcher")
        val issue = txn {
            val project = XdProject.new { name = "Project $code"; shortName = code }
            // The reporter login is "rep" followed by the code, so every call needs a different
            // code to get a fresh project and user.
            XdIssue.new { this.project = project; summary = "Login fails"; description = "See the log"; reporter = user("rep$code") }.also {
                // This summary change, Login to Login fails, is the one the email shows as
                // "summary: Login &rarr; Login fails".
                dispatcher.record(it.entity, it.reporter.entity, "summary", old = "Login", new = "Login fails")
                // Further changes from the caller are recorded in the same transaction, before the
                // flush.
                change(it)
            }
        }
        // The flush runs only after txn has returned, so the issue and all recorded changes are
        // committed first.
        dispatcher.flush()
        return issue
    }

    @Test
    fun `an issue change renders as email subject, HTML body and Jabber text from the predefined templates`() {
        val dispatcher = bean<EventMergeDispatcher>("eventMergeDispatcher")
        val issue = issueWithChange("RNDR") {
            dispatcher.record(it.entity, it.reporter.entity, "description", old = "See", new = "See the log")
            // The comment text holds literal asterisks and a URL, to check that only the URL
            // becomes a link.
            val comment = XdIssueComment.new { issue = it; author = it.reporter; text = "Fails on *staging*: http://ci.test/1" }
            // A comment is recorded as a change of the "comments" field with its "text" and the
            // comment entity attached.
            dispatcher.record(it.entity, it.reporter.entity, "comments", "text", comment.entity, new = comment.text)
        }
        val bob = txn {
            // Bob watches a saved query named "Assigned to me", and the notification names that
            // query as the reason it was sent.
            user("bob4r").also { XdWatchRule.new { owner = it; watchFolder = XdSavedQuery.new { name = "Assigned to me"; owner = it; query = "for: me" } } }
        }
        val case = bean<NotificationCase>("digestIssueNotificationCase")
        val renderer = bean<NotificationTemplateRenderer>("templateRenderer")
        // The destructuring takes the first three renders and expects
        // NotificationComponentType.values() to yield subject, email body and Jabber body, in that
        // order.
        val (subject, email, jabber) = txn {
            asUser(bob) {
                // The test data is built for this issue with bob as the recipient; rootMap is the
                // template model.
                val data = case.createTestData(issue.entity, bob.entity).rootMap
                NotificationComponentType.values().map { renderer.render(data, case.getTemplateId(it)) }
            }
        }
        // The subject starts with the application name in brackets, followed by the issue id and
        // summary.
        assertEquals("[${bean<CentralManager>("centralManager").applicationName}] RNDR-1 Login fails", subject)

        assertTrue("/Issue/RNDR-1\">RNDR-1</a> Login fails</p>" in email, email)
        assertTrue("<p>REPRNDR changed the issue on " in email, email)
        assertTrue("<li>summary: Login &rarr; Login fails</li>" in email, email)
        // The description diff wraps the inserted text " the log" in an ins element with a green
        // background.
        assertTrue("<li>Description: See<ins style=\"background-color: #dfd;\"> the log</ins></li>" in email, email)
        // The URL in the comment becomes a link, while the asterisks stay literal.
        assertTrue("Comment</a>: <p>Fails on *staging*: <a href=\"http://ci.test/1\">http://ci.test/1</a></p></li>" in email, email)
        assertTrue("<p>You get this notification because of: Assigned to me</p>" in email, email)
        assertTrue(Regex("""href="[^"]+/users/[^"]+\?tab=notifications">Notification settings</a>""").containsMatchIn(email), email)

        val lines = jabber.lines()
        // The first Jabber line is the id and summary, and the second line ends with the issue
        // URL.
        assertEquals(listOf("RNDR-1 Login fails"), lines.take(1))
        assertTrue(lines[1].endsWith("/Issue/RNDR-1"), jabber)
        // The Jabber text writes "->" where the email has &rarr;, and it keeps the URL as plain
        // text.
        assertTrue(lines.containsAll(listOf("- summary: Login -> Login fails", "- Comment: Fails on *staging*: http://ci.test/1",
            "You get this notification because of: Assigned to me")), jabber)
    }

    @Test
    fun `a user-defined template wins over the predefined one, globally or for one project, until deleted`() {
        val manager = bean<UserDefinedTemplateManager>("userTemplateManager")
        val renderer = bean<NotificationTemplateRenderer>("templateRenderer")
        val case = bean<NotificationCase>("statusTestNotificationCase")
        // The test works on a single template, the Jabber body of the status test case.
        val id = case.getTemplateId(NotificationComponentType.JABBER_BODY)
        // The model is built without an issue and for recipient ann4t, whose full name is ANN4T.
        val (own, other, data) = txn {
            Triple(XdProject.new { name = "Own"; shortName = "OWN4" }, XdProject.new { name = "Other"; shortName = "OTH4" },
                case.createTestData(null, user("ann4t").entity).rootMap)
        }
        // The project, or null for the global scope, decides which override applies when
        // rendering.
        fun render(project: XdProject?) = txn { renderer.render(data, id, project?.entity) }
        val predefined = render(null)
        assertTrue(predefined.startsWith("Hello ANN4T, this is a test message from "), predefined)
        assertEquals("Jabber test message: it names the recipient and the server.", manager.getTemplateDescription(id, null))
        val predefinedIds = txn { bean<NotificationGroup>("rootGroup").allTemplates.map { it.fileName } }
        // Exactly 36 predefined templates must carry a non-blank description.
        assertEquals(36, predefinedIds.count { manager.getTemplateDescription(it, null).isNotBlank() })
        try {
            // The ftl header declares a description attribute, and ${'$'} escapes the dollar sign
            // so that the template receives ${to.login}. A global override applies to both global
            // and project renders.
            assertTrue(manager.saveTemplateContent(null, id, """<#ftl attributes={"description": "Short"}>Hi ${'$'}{to.login}"""))
            assertEquals(listOf("Hi ann4t", "Hi ann4t"), listOf(render(null), render(own)))
            // The description is read from the template header, and a project without its own
            // template falls back to the global one.
            assertEquals("Short", manager.getTemplateDescription(id, own.entity))

            // A project override affects only that project; the other project and the global scope
            // still get the global override.
            assertTrue(manager.saveTemplateContent(own.entity, id, "Own ${'$'}{to.login}"))
            assertEquals(listOf("Own ann4t", "Hi ann4t", "Hi ann4t"), listOf(render(own), render(other), render(null)))

            // Deleting the global override leaves the project one in place, while the other
            // project falls back to the predefined text.
            manager.deleteCustomNotificationTemplate(id, null)
            assertEquals(listOf("Own ann4t", predefined), listOf(render(own), render(other)))
            manager.deleteCustomNotificationTemplate(id, own.entity)
            assertEquals(predefined, render(own))
        } finally {
            // Both deletes run even if an assertion failed, so later tests see the predefined
            // template.
            manager.deleteCustomNotificationTemplate(id, null)
            manager.deleteCustomNotificationTemplate(id, own.entity)
        }
    }

    @Test
    fun `a preview renders test data, and broken content comes back as a syntax error`() {
        val builder = bean<TestDataBuilder>("previewTestDataBuilder")
        val preview = bean<NotificationTemplatePreviewRenderer>("previewTemplateRenderer")
        val issue = issueWithChange("PRV5")
        val id = "issue_digest_jabber.ftl"
        txn {
            // The builder bean holds the issue in a mutable field, which must be set before
            // createTestData.
            builder.issue = issue.entity
            val data = builder.createTestData(id).rootMap
            // The preview renders the supplied content instead of the stored template;
            // from.visibleName here is REPPRV5.
            assertEquals("PRV5-1 Login fails by REPPRV5", preview.render(null, id, "${'$'}{issue.id} ${'$'}{issue.summary} by ${'$'}{from.visibleName}", data))
            // An if directive that is never closed fails with a TemplatePreviewException that
            // carries the error code checked below.
            val error = assertThrows<TemplatePreviewException> { preview.render(null, id, "<#if issue.id>", data) }
            assertEquals("freemarker-syntax-error", error.error)
            // The message names the real template id, not an internal name starting with
            // "test_template_".
            assertTrue(id in error.message!! && "test_template_" !in error.message!!, error.message)
            // a key set to null reads as the null model, not as an undefined variable
            assertEquals("null", preview.render(null, id, "${'$'}{comment.text}", HashMap(data).apply { put("comment", null) }))
        }
    }

    @Test
    fun `status templates are previewed without a test issue`() {
        val builder = bean<TestDataBuilder>("previewTestDataBuilder")
        val preview = bean<NotificationTemplatePreviewRenderer>("previewTemplateRenderer")
        txn {
            // The permission string is empty, so the user holds no permissions.
            asUser(user("nobody5", permissions = "")) {
                // The issue is cleared because the builder bean is shared and another test may
                // have set it.
                builder.issue = null
                val data = builder.createTestData("backup_status_jabber.ftl").rootMap
                // Backup status data contains a sample exception, so the preview works without an
                // issue.
                assertEquals("Sample backup error for testing notification templates",
                    preview.render(null, "backup_status_jabber.ftl", "${'$'}{exception.message}", data))
                // createTestData refuses the import status template with IllegalArgumentException.
                assertThrows<IllegalArgumentException> { builder.createTestData("import_status_jabber.ftl") }
            }
        }
    }

    @Test
    fun `a template component offers only the variables that all its users give`() = txn {
        val digest = bean<NotificationCase>("digestIssueNotificationCase")
        val tag = bean<NotificationCase>("digestTagNotificationCase")
        // A component used by both cases offers only the variables both of them give, so the
        // case-specific "change" and "tag" are left out.
        val component = AuxiliaryTemplateDescriptor().apply { setUsedInCases(listOf(digest, tag)) }
        assertEquals(digest.availableVariables intersect tag.availableVariables, component.availableVariables)
        assertFalse("change" in component.availableVariables || "tag" in component.availableVariables)
    }

    @Test
    fun `an HTML body with a table and links turns into plain text`() {
        // trimMargin removes the indentation up to each "|", so the HTML has three lines.
        val html = """<p>Build <a href="http://ci.test/7">7</a> failed:</p>
            |<table><tr><th>Test</th><th>Result</th></tr><tr><td>login</td><td>failed</td></tr></table>
            |<ul><li>one</li><li>two</li></ul>""".trimMargin()
        val lines = bean<IPlainTextUtil>("plainTextUtil").toPlainText(html).lines()
        // A link becomes "< url > text"; only the end of the line is checked.
        assertTrue(lines[0].endsWith("< http://ci.test/7 > 7 failed:"), lines[0])
        // Each table row becomes its cell texts joined by spaces with a trailing space, and each
        // list item becomes a line starting with "* ".
        assertEquals(listOf("Test Result ", "login failed ", "* one", "* two"), lines.drop(1))
    }
}
