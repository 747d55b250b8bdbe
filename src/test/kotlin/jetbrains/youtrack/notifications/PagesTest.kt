/*
 * Drives two server-rendered pages of the running test host over real HTTP: a release notes page
 * for a project and an admin page that finds issue changes in a time interval, sorts them and
 * sends them for analysis. Every request authenticates with Basic credentials that carry a login
 * and an empty password, and the data is created in txn blocks before any request is made. The
 * admin page keeps state per window: the first GET returns a window id header, and each later form
 * POST carries that id with an event name and gets back a JSON list of component updates. Find has
 * to run before sort and send, because those act on the listed changes.
 */
package jetbrains.youtrack.notifications

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import jetbrains.charisma.event.EventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.analyzer.ReasonStatistics
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.joda.time.format.DateTimeFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

class PagesTest {
    /**
     * One client is shared by every request of a test instance.
     */
    private val http = HttpClient.newHttpClient()

    /**
     * The credentials are "login:", a login with an empty password. The builder is returned
     * unbuilt so that post can add a content type and a body.
     */
    private fun request(login: String, path: String) = HttpRequest.newBuilder(URI("http://localhost:${TestHost.host.port}$path"))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:".toByteArray()))

    /**
     * The whole response is returned so that tests can check the status code, the headers and the
     * body.
     */
    private fun get(login: String, path: String): HttpResponse<String> = http.send(request(login, path).build(), HttpResponse.BodyHandlers.ofString())

    /** Posts an event of the page's window; the responses of its components. */
    private fun post(login: String, path: String, form: Map<String, String>): List<Map<String, String>> {
        // Only the values are URL-encoded; the keys are sent as they are, which works for the
        // letters, dots and colons used in the field and event names here.
        val body = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        val response = http.send(request(login, path).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 fails the test, with the body as the failure message.
        assertEquals(200, response.statusCode(), response.body())
        // Each map in the returned list is one component update, read below by keys such as kind,
        // text and target.
        return jacksonObjectMapper().readValue(response.body())
    }

    /**
     * The full name is the login in upper case, so "rn-reader" shows as "RN-READER" on the
     * rendered pages. Permissions are stored as one comma-separated property.
     */
    private fun user(login: String, permissions: String) = XdUser.new { this.login = login; fullName = login.uppercase(); email = "$login@example.com" }
        .also { it.entity.setProperty("permissions", permissions) }

    /**
     * Creates a transient EnumBundleElement entity that has only a name; it is linked as an
     * issue's Type, and the release notes group issues by that name.
     */
    private fun typeValue(name: String): Entity = DnqUtils.getTransientStore().newEntity("EnumBundleElement").apply { setProperty("name", name) }

    @Test
    fun `release notes list the matching issues of a project grouped by type, with descriptions and comments as asked`() {
        // Issues are numbered in creation order, so crashes is GDG-1, export GDG-2, leak GDG-3 and
        // Unrelated GDG-4.
        txn {
            val reader = user("rn-reader", "READ_ISSUE")
            val project = XdProject.new { name = "Gadgets"; shortName = "GDG" }
            val (bug, feature) = typeValue("Bug") to typeValue("Feature")
            fun issue(summary: String, type: Entity) = XdIssue.new {
                this.project = project; this.summary = summary; description = "About $summary"; reporter = reader
            }.also { it.entity.addLink("Type", type) }
            // Only the first issue gets a comment, so the comment text can only appear when
            // comments are asked for.
            issue("Gizmo crashes", bug).comments.add(XdIssueComment.new { author = reader; text = "Fixed in build 5" })
            issue("Gizmo export", feature)
            issue("Gizmo leak", bug)
            // This summary does not contain "gizmo", so the query must leave it out.
            issue("Unrelated", bug)
        }
        // The page quotes this maxExportItems value from the applicationMetaData bean in its note
        // on the export limit.
        val limit = txn { (ServiceLocator.getBean("applicationMetaData") as Entity).getProperty("maxExportItems") }

        val plain = get("rn-reader", "/ReleaseNotes/GDG?q=gizmo").body()
        assertTrue(plain.contains("<title>Gadgets</title>"), plain)
        // Matches type headings and issue ids in document order and strips the tags from each
        // match, so the expected list shows Bug followed by its issues, then Feature followed by
        // its issue.
        val listed = Regex("""<dt class="rn-type">(\w+)</dt>|<span class="rn-id">([\w-]+)</span>""").findAll(plain).map { it.value.replace(Regex("<[^>]+>"), "") }
        assertEquals(listOf("Bug", "GDG-1", "GDG-3", "Feature", "GDG-2"), listed.toList())
        // Without the show flags, neither descriptions nor comments are rendered.
        assertFalse(plain.contains("About Gizmo") || plain.contains("Fixed in build 5"))
        assertTrue(plain.contains("""the Max Issues to Export setting (<span class="bold">$limit</span>)."""), plain)

        val full = get("rn-reader", "/ReleaseNotes/GDG?q=gizmo&showDescription=true&showComments=true").body()
        // A comment is shown after its author's full name, RN-READER.
        assertTrue(full.contains("<p>About Gizmo crashes</p>") && full.contains("RN-READER</span>: <p>Fixed in build 5</p>"), full)

        // The underscore-prefixed path serves the same listing; "gizmo+export" decodes to two
        // words and narrows the result to GDG-2.
        val dispatched = get("rn-reader", "/_ReleaseNotes/GDG?q=gizmo+export").body()
        assertEquals(listOf("GDG-2"), Regex("""rn-id">([\w-]+)<""").findAll(dispatched).map { it.groupValues[1] }.toList())

        val empty = get("rn-reader", "/ReleaseNotes/GDG?q=nothing").body()
        // An empty result renders a "No issues found" block instead of a list.
        assertTrue(empty.contains("<div class=\"nothing\">") && empty.contains("<h1>No issues found</h1>"), empty)
        // An unknown project short name is answered with 403, not 404.
        assertEquals(403, get("rn-reader", "/ReleaseNotes/NOSUCH?q=gizmo").statusCode())
    }

    @Test
    fun `an admin finds the changes of an interval, sorts them and sends them for analysis, and a plain user is refused`() {
        // The Joda formatter turns "date hour:minute" text into epoch millis for the event
        // timestamps.
        val time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm")
        txn {
            val admin = user("sender-admin", "ADMIN_UPDATE_APP,READ_ISSUE")
            user("sender-plain", "READ_ISSUE")
            val project = XdProject.new { name = "Sender"; shortName = "SND" }
            val dispatcher = ServiceLocator.getBean("eventMergeDispatcher") as EventMergeDispatcher
            val silent = ServiceLocator.getBean("silentApplyEventMarker") as EventMarker
            // SND-1 changed at 10:30, SND-2 at 10:10, SND-3 silently at 10:20
            for ((at, marker) in listOf("10:30" to null, "10:10" to null, "10:20" to silent)) {
                val issue = XdIssue.new { this.project = project; summary = "Changed at $at"; reporter = admin }
                // Each change is recorded and flushed on its own, so each issue gets its own event
                // before that event's timestamp is replaced.
                val event: Event = dispatcher.record(issue.entity, admin.entity, "summary", old = "Old", new = issue.summary, marker = marker)
                dispatcher.flush()
                // The timestamp is set after the flush, so the finder sees the chosen times:
                // 10:30, 10:10 and 10:20 on the same day.
                event.primaryEntity.setProperty("timestamp", time.parseMillis("2003-03-03 $at"))
            }
        }
        // A user without ADMIN_UPDATE_APP is refused the page.
        assertEquals(403, get("sender-plain", "/SecretNotificationSender").statusCode())
        val page = get("sender-admin", "/SecretNotificationSender")
        assertTrue(page.body().contains("<title>Sender | ") && page.body().contains("No changes found"), page.body())
        // The X-Window-Id header names the server-side window that the later posts address.
        val window = page.headers().firstValue("X-Window-Id").get()
        fun event(name: String, vararg inputs: Pair<String, String>) =
            post("sender-admin", "/SecretNotificationSender", mapOf("windowId" to window, "event" to name) + inputs)
        // These are the form field names of the interval inputs.
        fun interval(from: String, till: String) = arrayOf("SecretNotificationSender.ip.from" to from, "SecretNotificationSender.ip.till" to till)
        // Reads the issue ids from the links in a component's text, in order.
        fun ids(refresh: Map<String, String>) = Regex(""">(SND-\d+)</a>""").findAll(refresh.getValue("text")).map { it.groupValues[1] }.toList()

        // A from time after the till time gives one error update and no search.
        val inverted = event("SecretNotificationSender.find:click", *interval("2003-03-03 12:00", "2003-03-03 09:00")).single()
        assertEquals("error" to "FROM: 2003-03-03 12:00  >= TILL: 2003-03-03 09:00", inverted.getValue("kind") to inverted.getValue("text"))

        // over a week: the browser is asked first, then calls back
        val confirm = event("SecretNotificationSender.find:click", *interval("2003-03-01 00:00", "2003-03-10 00:00")).single()
        // The reply is a script that calls methodCall_find back; the test then posts that event
        // itself, as the browser would.
        assertTrue(confirm.getValue("text").contains("""Webr.Event.callMethod("SecretNotificationSender:methodCall_find", {})"""), confirm.toString())
        // The callback returns two updates, a count message and then the refreshed list, which are
        // destructured in that order.
        val (found, listed) = event("SecretNotificationSender:methodCall_find")
        assertEquals("3 change(s) found", found.getValue("text"))
        // The list first comes in id order, and its target names the component that is replaced.
        assertEquals("SecretNotificationSender.secret" to listOf("SND-1", "SND-2", "SND-3"), listed.getValue("target") to ids(listed))

        // Sorting orders by change time: SND-2 at 10:10, SND-3 at 10:20, SND-1 at 10:30.
        assertEquals(listOf("SND-2", "SND-3", "SND-1"), ids(event("SecretNotificationSender.sort:click").single()))

        // Send also asks for confirmation first and names the callback method to post.
        val ask = event("SecretNotificationSender.send:click").single().getValue("text")
        assertTrue(ask.contains("This action will add more than 3  new analyzer jobs") && ask.contains("SecretNotificationSender:methodCall_send"), ask)
        // the silent change is not analysed
        assertEquals("2 merges added to analyze", event("SecretNotificationSender:methodCall_send").single().getValue("text"))

        // The prefix field is submitted on enter, and the value ends up on the reasonStatistics
        // bean.
        event("SecretNotificationSender.prefix:enter", "SecretNotificationSender.prefix" to "Rule: ")
        assertEquals("Rule: ", (ServiceLocator.getBean("reasonStatistics") as ReasonStatistics).prefix)
    }
}
