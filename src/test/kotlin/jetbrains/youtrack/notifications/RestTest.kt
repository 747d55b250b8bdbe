/*
 * Calls the host's REST API under /api with HttpURLConnection and Basic credentials that carry
 * only a login, and reads every reply, errors included, as JSON with Jackson. The tests cover the
 * notification scheme switch and template preview, reading and overriding global and per-project
 * templates, the personal notification feed, Slack binding against a local HTTP server, what
 * happens to notifications when users are merged or deleted, and the scheduled cleanup of old
 * notifications. Logins and project short names are made unique with random suffixes so that tests
 * sharing one host do not collide. Tests that change global settings or system properties restore
 * them in finally blocks.
 */
package jetbrains.youtrack.notifications

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.host.CronSchedulings
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.host.UserMerges
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

class RestTest {
    /**
     * One mapper writes the request bodies and reads every response.
     */
    private val mapper = jacksonObjectMapper()
    /**
     * JUnit creates a test instance per method by default, so each test gets its own freshly
     * created admin login with these permissions.
     */
    private val admin = user("ADMIN_READ_APP,ADMIN_UPDATE_APP,READ_HIDDEN_STUFF,READ_ISSUE,PRIVATE_READ_ISSUE,UPDATE_PROJECT")

    /**
     * Appends the first eight characters of a random UUID, e.g. "rest-" followed by eight hex
     * digits.
     */
    private fun unique(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

    /**
     * Only the login is returned. Permissions are comma-separated and may be scoped to a project
     * as "UPDATE_PROJECT@SHORTNAME".
     */
    private fun user(permissions: String) = txn {
        XdUser.new { login = unique("rest-"); entity.setProperty("permissions", permissions) }.login
    }

    private fun call(login: String, method: String, path: String, body: Any? = null): Pair<Int, JsonNode> {
        val c = URL("http://localhost:${TestHost.host.port}/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:".toByteArray()))
        // Only POST sends a body; GET requests have no output stream.
        if (method == "POST") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // A POST without a body still opens and closes the output stream, so it sends an empty
            // body.
            c.outputStream.use { if (body != null) mapper.writeValue(it, body) }
        }
        // HttpURLConnection throws when the input stream of an error response is read, so statuses
        // of 400 and above are read from errorStream, which must also hold JSON.
        return c.responseCode to mapper.readTree(if (c.responseCode < 400) c.inputStream else c.errorStream)
    }

    /**
     * The notification is created with its default timestamp and then moved back by ageMillis,
     * e.g. 3 * 86_400_000 puts it three days in the past.
     */
    private fun notification(recipient: XdUser, sender: XdUser? = null, ageMillis: Long = 0) = txn {
        XdUserNotification.new {
            this.recipient = recipient
            this.sender = sender
            decompressedContent = "to ${recipient.login}"
            timestamp -= ageMillis
        }
    }

    /**
     * Collects the ids of the feed entries as a set; the query string is passed as given.
     */
    private fun feed(login: String, query: String) = call(login, "GET", "users/notifications?$query").second.map { it["id"].asText() }.toSet()

    @Test
    fun `J19 the scheme is read by project admins, switched only by app admins, and previews an issue with a template`() {
        // This user holds UPDATE_PROJECT without a project scope.
        val lead = user("UPDATE_PROJECT")
        val (code, scheme) = call(lead, "GET", "admin/notificationSupplement")
        assertEquals(200, code)
        // The current value is read so the test can flip it and then restore it.
        val granular = scheme["isGranular"].booleanValue()
        // A project admin may read the scheme but not switch it, and a user without permissions
        // may not even read it.
        assertEquals(403, call(lead, "POST", "admin/notificationSupplement", mapOf("isGranular" to !granular)).first)
        assertEquals(403, call(user(""), "GET", "admin/notificationSupplement").first)

        // The POST answers with the new state, and the stored useDeprecatedNotificationScheme flag
        // follows isGranular with the same value.
        assertEquals(!granular, call(admin, "POST", "admin/notificationSupplement", mapOf("isGranular" to !granular)).second["isGranular"].booleanValue())
        assertEquals(!granular, txn { XdNotificationManagement.get().useDeprecatedNotificationScheme })
        // Restores the original value for the other tests.
        call(admin, "POST", "admin/notificationSupplement", mapOf("isGranular" to granular))
        assertEquals(granular, txn { XdNotificationManagement.get().useDeprecatedNotificationScheme })

        val events = ServiceLocator.getBean("eventMergeDispatcher") as EventMergeDispatcher
        val issueId = txn {
            val project = XdProject.new { name = "Preview"; shortName = unique("PV") }
            val reporter = XdUser.new { login = unique("rest-") }
            // A "created" event is recorded, and the flush follows after the transaction, so the
            // preview has an issue with a change.
            XdIssue.new { this.project = project; summary = "Preview me"; this.reporter = reporter }.also { events.record(it.entity, reporter.entity, "created") }.idReadable
        }
        events.flush()
        // "\${" is a Kotlin escape, so the content sent is the template text ${issue.summary}.
        val template = mapOf("id" to "issue_digest_email", "content" to "Summary: \${issue.summary}")
        // The issue id is padded with spaces, and the preview still resolves the issue.
        val (previewCode, preview) = call(admin, "POST", "admin/notificationSupplement/preview", mapOf("issueId" to " $issueId ", "template" to template))
        assertEquals(200, previewCode, preview.toString())
        assertEquals("Summary: Preview me", preview["output"].asText())
        assertTrue(preview["error"].isNull)

        // Without an issue id, an unterminated interpolation is reported as a FreeMarker syntax
        // error in the body; the status is not checked.
        val broken = call(admin, "POST", "admin/notificationSupplement/preview", mapOf("template" to template + ("content" to "\${issue.summary"))).second
        assertEquals("freemarker-syntax-error", broken["error"].asText(), broken.toString())
        // An unknown issue id gives 400 with the illegal-argument code.
        val (unknownCode, unknown) = call(admin, "POST", "admin/notificationSupplement/preview", mapOf("issueId" to "NOPE-1", "template" to template))
        assertEquals(400, unknownCode)
        assertEquals("illegal-argument", unknown["error"].asText())
    }

    @Test
    fun `J20 templates are listed, read, overridden and reset by app admins, and the group tree is read`() {
        val (listCode, list) = call(admin, "GET", "admin/notificationTemplates")
        assertEquals(200, listCode)
        // More than 30 templates are listed, among them issue_tag_subject.
        assertTrue(list.size() > 30)
        assertTrue(list.any { it["id"].asText() == "issue_tag_subject" })

        val before = call(admin, "GET", "admin/notificationTemplates/issue_tag_subject").second
        assertEquals("issue_tag_subject.ftl", before["fileName"].asText())
        // "overrided" is the field name the API uses.
        assertFalse(before["overrided"].booleanValue())
        assertTrue(before["availableVariables"].any { it["id"].asText() == "issue" })

        // ADMIN_READ_APP alone may read templates but not write them.
        assertEquals(403, call(user("ADMIN_READ_APP"), "POST", "admin/notificationTemplates/issue_tag_subject", mapOf("content" to "Mine")).first)
        val custom = call(admin, "POST", "admin/notificationTemplates/issue_tag_subject", mapOf("content" to "Tagged \${issue.summary}")).second
        assertEquals("Tagged \${issue.summary}", custom["content"].asText())
        assertTrue(custom["overrided"].booleanValue())

        // Posting overrided=false drops the override, and the content returns to the predefined
        // text read before.
        val reset = call(admin, "POST", "admin/notificationTemplates/issue_tag_subject", mapOf("overrided" to false)).second
        assertFalse(reset["overrided"].booleanValue())
        assertEquals(before["content"], reset["content"])

        val groups = call(admin, "GET", "admin/notificationTemplateGroups").second
        // The top-level groups come in this order; digest holds issue_digest, which holds an email
        // subgroup.
        assertEquals(listOf("digest", "granular", "miscellaneous", "components"), groups.map { it["name"].asText() })
        assertTrue(groups[0]["subgroups"].any { g -> g["name"].asText() == "issue_digest" && g["subgroups"].any { it["name"].asText() == "email" } })
        // A user without permissions gets an empty group list rather than 403.
        assertEquals(0, call(user(""), "GET", "admin/notificationTemplateGroups").second.size())
    }

    @Test
    fun `J21 a project's templates show the project's own content, its default email body and predefined texts`() {
        val shortName = unique("PT")
        // The entity id string is used both in the URL and as the expected ownerId.
        val (project, projectId) = txn { XdProject.new { name = "Templates"; this.shortName = shortName }.let { it to it.entity.toIdString() } }
        // The lead's permission is scoped to this project only.
        val lead = user("UPDATE_PROJECT@$shortName")
        val name = "issue_tag_email.ftl"
        val manager = ServiceLocator.getBean("userTemplateManager") as UserDefinedTemplateManager
        // The global override goes through the REST API, while the project override is saved
        // through the manager directly.
        call(admin, "POST", "admin/notificationTemplates/issue_tag_email", mapOf("content" to "Global body"))
        txn { manager.saveTemplateContent(project.entity, name, "Project body") }
        try {
            val (listCode, list) = call(lead, "GET", "admin/projects/$projectId/notificationTemplates")
            assertEquals(200, listCode)
            assertEquals("Project body", list.single { it["id"].asText() == "issue_tag_email" }["content"].asText())

            val template = call(lead, "GET", "admin/projects/$projectId/notificationTemplates/issue_tag_email").second
            assertEquals("Project body", template["content"].asText())
            // For a project template, defaultEmailMessageBody and the "global" predefined text
            // show the global override.
            assertEquals("Global body", template["defaultEmailMessageBody"].asText())
            assertEquals("Global body", template["predefinedTexts"].single { it["id"].asText() == "global" }["text"].asText())
            assertEquals(projectId, template["ownerId"].asText())
            // The project-overridden email template reports the project as owner and exists as
            // false, while the untouched subject template has no owner, no default body and exists
            // as true.
            assertFalse(template["exists"].booleanValue())
            val subject = call(lead, "GET", "admin/projects/$projectId/notificationTemplates/issue_tag_subject").second
            assertTrue(subject["defaultEmailMessageBody"].isNull)
            assertTrue(subject["ownerId"].isNull)
            assertTrue(subject["exists"].booleanValue())

            // UPDATE_PROJECT scoped to another project is refused.
            assertEquals(403, call(user("UPDATE_PROJECT@OTHER"), "GET", "admin/projects/$projectId/notificationTemplates/issue_tag_email").first)
        } finally {
            // Cleanup removes the project override and resets the global one, even when an
            // assertion failed.
            txn { manager.deleteCustomNotificationTemplate(name, project.entity) }
            call(admin, "POST", "admin/notificationTemplates/issue_tag_email", mapOf("overrided" to false))
        }
    }

    @Test
    fun `J22 the feed gives own notifications since a time or an id, all of them only to admins, and 400 for a bad number`() {
        // Ann holds ADMIN_READ_APP and bob holds no permissions.
        val ann = txn { XdUser.new { login = unique("rest-"); entity.setProperty("permissions", "ADMIN_READ_APP") } }
        val bob = txn { XdUser.new { login = unique("rest-") } }
        // old is three days older than the others, and bob is the sender of first.
        val old = notification(ann, ageMillis = 3 * 86_400_000L)
        val first = notification(ann, bob)
        val second = notification(ann)
        val bobs = notification(bob)
        val id = { n: XdUserNotification -> n.entity.toIdString() }

        // Without since, the feed leaves out the three-day-old notification. The intersection
        // ignores notifications that other tests created.
        assertEquals(setOf(id(first), id(second)), feed(ann.login, "").intersect(setOf(id(old), id(first), id(second), id(bobs))))
        // since=0 together with all=true adds the old one, but for ann it still leaves out bob's
        // notification.
        assertEquals(setOf(id(old), id(first), id(second)), feed(ann.login, "since=0&all=true").intersect(setOf(id(old), id(first), id(second), id(bobs))))
        // sinceId takes the local id of first and returns only later ones of ann's, so only
        // second; bobs is later but belongs to bob.
        assertEquals(setOf(id(second)), feed(ann.login, "since=0&sinceId=${first.entityId.localId}"))
        // The admin account with all=true also sees notifications addressed to other users.
        val all = feed(admin, "since=0&all=true")
        assertTrue(all.containsAll(setOf(id(old), id(first), id(bobs))))
        val allAfterFirst = feed(admin, "since=0&all=true&sinceId=${first.entityId.localId}")
        assertTrue(allAfterFirst.containsAll(setOf(id(second), id(bobs))) && id(first) !in allAfterFirst)

        // Each entry carries sender and recipient objects with their logins.
        val entry = call(ann.login, "GET", "users/notifications?since=0").second.single { it["id"].asText() == id(first) }
        assertEquals(bob.login, entry["sender"]["login"].asText())
        assertEquals(ann.login, entry["recipient"]["login"].asText())
        // A since value that is not a number gives 400.
        assertEquals(400, call(ann.login, "GET", "users/notifications?since=abc").first)
    }

    @Test
    fun `J23 the Slack URL comes from the settings and binding answers the redirect of the Slack application`() {
        // Holds the path and the decoded form body of the last request the local server received.
        var form = ""
        // Port 0 lets the system pick a free port.
        val slack = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                form = exchange.requestURI.path + "?" + URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
                exchange.responseHeaders.add("Location", "https://slack.example/oauth?state=1")
                // Answers 302 with no body, where -1 means no response body; the API returns this
                // Location as its url.
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
            }
            start()
        }
        val url = "http://localhost:${slack.address.port}/"
        // The host reads the Slack URL and secret from these system properties, which are cleared
        // in finally.
        System.setProperty("host.slack.url", url)
        System.setProperty("host.slack.secret", "s3")
        try {
            assertEquals(url, call(admin, "GET", "admin/slack").second["url"].asText())
            assertEquals(403, call(user("ADMIN_READ_APP"), "POST", "admin/slack").first)
            val (code, bound) = call(admin, "POST", "admin/slack")
            assertEquals(200, code, bound.toString())
            assertEquals("https://slack.example/oauth?state=1", bound["url"].asText())
            // The binding posts a form to a path ending in /authorize, carrying the service id,
            // the secret and a baseUrl.
            assertTrue(form.substringBefore('?').endsWith("/authorize"), form)
            assertTrue(form.contains("service.id=slack") && form.contains("service.secret=s3") && form.contains("baseUrl="), form)
        } finally {
            System.clearProperty("host.slack.url")
            System.clearProperty("host.slack.secret")
            slack.stop(0)
        }
    }

    @Test
    fun `J24 after a user merge or delete the notifications follow the user that takes over`() {
        // Three new users: one merged away, one taking over, and a third that exchanges
        // notifications with them.
        val (from, into, other) = txn { List(3) { XdUser.new { login = unique("rest-") } } }
        val received = notification(from, other)
        val sent = notification(other, from)
        (ServiceLocator.getBean("userMerges") as UserMerges).merge(from.entity, into.entity)

        // After the merge, the notification received by from is the only one in into's feed and
        // keeps its sender.
        val entry = call(into.login, "GET", "users/notifications?since=0").second.single()
        assertEquals(received.entity.toIdString(), entry["id"].asText())
        assertEquals(other.login, entry["sender"]["login"].asText())
        // The notification that from sent now shows into as its sender.
        assertEquals(into.login, call(other.login, "GET", "users/notifications?since=0").second.single { it["id"].asText() == sent.entity.toIdString() }["sender"]["login"].asText())
        // The merged-away user entity is removed.
        assertTrue(txn { from.isRemoved })

        val (gone, heir) = txn { List(2) { XdUser.new { login = unique("rest-") } } }
        val sentByGone = notification(other, gone)
        val toGone = notification(gone, other)
        (ServiceLocator.getBean("userMerges") as UserMerges).delete(gone.entity, heir.entity)
        // After a delete, the notification the deleted user sent names the heir as its sender.
        assertEquals(heir.login, call(other.login, "GET", "users/notifications?since=0").second.single { it["id"].asText() == sentByGone.entity.toIdString() }["sender"]["login"].asText())
        // A notification addressed to the deleted user is removed, not handed to the heir.
        assertTrue(txn { toGone.isRemoved })
    }

    @Test
    fun `J25 the cleanup job deletes notifications older than a week and keeps newer ones, unless persistent notifications are off`() {
        val ann = txn { XdUser.new { login = unique("rest-") } }
        // Eight and six days old, one on each side of a week.
        val old = notification(ann, ageMillis = 8 * 86_400_000L)
        val recent = notification(ann, ageMillis = 6 * 86_400_000L)
        // The scheduling comes from the ServiceLocator, the CronSchedulings runner from the host's
        // Spring context, and the processor is the one whose jobs are awaited.
        val cleanup = ServiceLocator.getBean("cleanupPersistedNotificationsScheduling") as LocalCronScheduling
        val schedulings = TestHost.host.context.getBean(CronSchedulings::class.java)
        val processor = ServiceLocator.getBean("cleanupJobProcessor") as JobProcessor
        val ids = { call(ann.login, "GET", "users/notifications?since=0").second.map { it["id"].asText() }.toSet() }

        // With persistent notifications off, the cleanup run must keep both notifications.
        txn { xdNotificationsConfig.enablePersistentNotifications = false }
        try {
            schedulings.run(cleanup)
            // waitForJobs waits up to 10 seconds and returns true once the queued jobs have
            // finished.
            assertTrue(processor.waitForJobs(10_000))
            assertEquals(setOf(old.entity.toIdString(), recent.entity.toIdString()), ids())
        } finally {
            // Re-enabled in finally so later tests and the second run see the default.
            txn { xdNotificationsConfig.enablePersistentNotifications = true }
        }
        // In Quartz cron fields (seconds, minutes, hours, day, month, weekday) this pattern means
        // once an hour at a fixed minute.
        assertTrue(Regex("""0 \d+ \* \* \* \?""").matches(cleanup.cron))
        schedulings.run(cleanup)
        assertTrue(processor.waitForJobs(10_000))
        // With persistent notifications on, only the notification younger than a week remains.
        assertEquals(setOf(recent.entity.toIdString()), ids())
    }
}
