/*
 * Integration tests of notification analysis on the shared TestHost. Each test builds users,
 * projects, issues and watch rules in a transaction, records change events with the
 * EventMergeDispatcher, flushes it and waits for the analyzer jobs. It then checks received mail,
 * stored notifications, action headers or statistics. Mail is matched to a user by the substring
 * login@ across every received message, so each test's logins carry their own number to keep other
 * tests' mail from counting.
 */
package jetbrains.youtrack.notifications

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.accessData.GranularIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IssueEntityAdapter
import jetbrains.youtrack.notifications.TestHost.waitForJobs
import jetbrains.youtrack.notifications.persistence.notifications
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.exodus.entitystore.Entity
import jetbrains.host.InMemoryStatisticsService
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.notifications.analyzer.ReasonStatistics
import jetbrains.youtrack.notifications.analyzer.TagAnalyzerUtil
import kotlinx.dnq.query.isEmpty
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AnalysisTest {
    /**
     * The property is a getter, so the dispatcher is looked up from the context on every use.
     */
    private val dispatcher get() = ServiceLocator.getBean("eventMergeDispatcher") as EventMergeDispatcher

    private fun user(login: String) = XdUser.new {
        this.login = login
        fullName = login.uppercase()
        email = "$login@example.com"
        entity.setProperty("permissions", "READ_ISSUE")
    }

    private fun watch(user: XdUser, folder: XdWatchFolder, vararg types: RuleType) = XdWatchRule.new {
        owner = user
        watchFolder = folder
        // The mask starts at 0 and each rule type sets its own flag, so passing
        // NOTIFY_ON_COMMENT_POST and NOTIFY_ON_ISSUE_UPDATE yields one mask with both set.
        mask = types.fold(0) { mask, type -> type.set(mask, true) }
    }

    private fun notified(vararg users: XdUser) = txn {
        // A user counts only with both a received message and at least one stored notification;
        // filter keeps the argument order, so the expected list must follow it.
        users.filter { u -> TestHost.mail.receivedMessages.any { m -> m.allRecipients.any { "${u.login}@" in it.toString() } } && !u.notifications.isEmpty() }
            .map { it.login }
    }

    @Test
    fun `a comment reaches the watchers of saved searches, tags and stars and the mentioned user`() {
        val watchers = txn {
            val project = XdProject.new { name = "Printers"; shortName = "PRN" }
            val all = listOf("sam", "tim", "sue", "max", "ban", "ann", "mo").map { user("${it}15") }
            // Kotlin's List destructuring stops at five components, hence drop(5) for the last two
            // users.
            val (sam, tim, sue, max, ban) = all
            val (ann, mo) = all.drop(5)
            val issue = XdIssue.new { this.project = project; summary = "Printer jams"; reporter = sam }
            val team = XdUserGroup.new { name = "Printing 15" }.apply { listOf(sam, ban, ann, mo).forEach { users.add(it) } }
            val search = XdSavedQuery.new { name = "Printer problems"; owner = sam; query = "printer" }.apply { sharedWith.add(team) }
            // The four team members, with whom the search is shared, each watch it for posted
            // comments.
            listOf(sam, ban, ann, mo).forEach { watch(it, search, RuleType.NOTIFY_ON_COMMENT_POST) }
            val tag = XdIssueTag.new { name = "hardware"; owner = tim }
            watch(tim, tag, RuleType.NOTIFY_ON_COMMENT_POST)
            val star = XdIssueTag.new { name = starService.starName; owner = sue }
            watch(sue, star, RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE)
            issue.tags.add(tag)
            issue.tags.add(star)
            // ban is banned, mo mutes this issue's thread, and ann writes the comment below,
            // giving the three cases the assertion expects to stay silent.
            ban.banned = true
            mo.entity.addLink("mutedThreads", issue.entity)
            val comment = XdIssueComment.new { this.issue = issue; author = ann; text = "@max15 the printer jams again" }
            // A comments event aimed at the new comment, with its text as the new value; the text
            // mentions max15, who watches nothing.
            dispatcher.record(issue.entity, ann.entity, "comments", member = "text", target = comment.entity, new = comment.text)
            all
        }
        // flush hands the recorded events on for analysis, and waitForJobs holds the test until
        // the resulting jobs are done, so the mail exists before the check.
        dispatcher.flush()
        waitForJobs()
        // sam is notified through the saved search, tim through the tag, sue through the star and
        // max through the mention; ann, ban and mo are absent.
        assertEquals(listOf("sam15", "tim15", "sue15", "max15"), notified(*watchers.toTypedArray()))
    }

    /** The action header of the last email the user got. */
    private fun latestHeader(user: XdUser) = TestHost.mail.receivedMessages.lastOrNull { m -> m.allRecipients.any { "${txn { user.login }}@" in it.toString() } }
        ?.allHeaders?.toList()?.single { it.name.endsWith("-Action") }?.value

    @Test
    fun `tagging and untagging notify the watchers of the tag`() {
        // Shortens the delay before tag notifications go out; the change helper below sleeps 300
        // ms before waiting for jobs.
        TagAnalyzerUtil.setTagNotificationDelay(100)
        // txn returns a mixed list, which the let casts into a typed Quad so each destructured
        // name has its own type.
        val (issue, tag, tina, ugo) = txn {
            val tina = user("tina16")
            val ugo = user("ugo16")
            val issue = XdIssue.new { project = XdProject.new { name = "Tags"; shortName = "TAG" }; summary = "Loose cable"; reporter = tina }
            // tina owns the tag and ugo sees it through a shared group; tina's rule covers tagging
            // and ugo's covers untagging.
            val tag = XdIssueTag.new { name = "urgent"; owner = tina }.apply { sharedWith.add(XdUserGroup.new { name = "Tag 16" }.apply { users.add(ugo) }) }
            watch(tina, tag, RuleType.NOTIFY_ON_TAG)
            watch(ugo, tag, RuleType.NOTIFY_ON_UNTAG)
            listOf(issue, tag, tina, ugo)
        }.let { Quad(it[0] as XdIssue, it[1] as XdIssueTag, it[2] as XdUser, it[3] as XdUser) }
        val author = txn { user("walt16") }
        fun change(add: Boolean) {
            txn {
                if (add) issue.tags.add(tag) else issue.tags.remove(tag)
                // The recorded tags event mirrors the store change: the tag goes in added when
                // tagging and in removed when untagging.
                dispatcher.record(issue.entity, author.entity, "tags", added = if (add) listOf(tag.entity) else emptyList(), removed = if (add) emptyList() else listOf(tag.entity))
            }
            dispatcher.flush()
            Thread.sleep(300)
            waitForJobs()
        }
        change(add = true)
        assertEquals(YouTrackNotificationHeader.ISSUE_TAGGED.value, latestHeader(tina))
        // ugo has only an untag rule, so tagging sends him nothing.
        assertEquals(null, latestHeader(ugo))
        change(add = false)
        // The untag mail carries the same action header value as the tag mail.
        assertEquals(YouTrackNotificationHeader.ISSUE_TAGGED.value, latestHeader(ugo))
    }

    @Test
    fun `the granular scheme uses one case per kind of change`() {
        // This is the stored scheme entity bean; setting useDeprecatedNotificationScheme to true
        // selects the granular scheme, and the finally block restores false so later tests run on
        // the digest scheme.
        val management = ServiceLocator.getBean("notificationManagement") as Entity
        txn { management.setProperty("useDeprecatedNotificationScheme", true) }
        try {
            val (issue, vic) = txn {
                val vic = user("vic17")
                val search = XdSavedQuery.new { name = "Scanners"; owner = vic; query = "scanner" }
                // vic watches the search with every rule type, so each change kind below can
                // notify him.
                watch(vic, search, *RuleType.values())
                XdIssue.new { project = XdProject.new { name = "Granular"; shortName = "GRN" }; summary = "Scanner offline"; reporter = vic } to vic
            }
            val wes = txn { user("wes17") }
            fun change(category: String, header: YouTrackNotificationHeader, apply: () -> Entity = { issue.entity }) {
                // Records one event of the given category, aimed at what apply returns, with wes's
                // entity as added only for votes. Each call then flushes, waits and asserts vic's
                // latest header, naming the category on failure.
                txn { dispatcher.record(issue.entity, wes.entity, category, target = apply(), new = "x", added = if (category == "votes") listOf(wes.entity) else emptyList()) }
                dispatcher.flush()
                waitForJobs()
                assertEquals(header.value, latestHeader(vic), category)
            }
            change("created", YouTrackNotificationHeader.CREATED_ISSUE)
            change("comments", YouTrackNotificationHeader.COMMENTED_ISSUE) { XdIssueComment.new { this.issue = issue; author = wes; text = "scanner restarted" }.entity }
            change("votes", YouTrackNotificationHeader.ISSUE_VOTE) { issue.votes = 1; issue.entity }
            // A resolution has no case of its own here and arrives with the UPDATED_ISSUE header.
            change("resolved", YouTrackNotificationHeader.UPDATED_ISSUE) { issue.resolved = System.currentTimeMillis(); issue.entity }
        } finally {
            txn { management.setProperty("useDeprecatedNotificationScheme", false) }
        }
    }

    @Test
    fun `a granular field change names no field once the project lacks it`() = txn {
        val prototype = XdCustomFieldPrototype.new { name = "Severity 17"; typeName = "string" }
        val issue = XdIssue.new { project = XdProject.new { name = "Detached"; shortName = "DET" }; summary = "Fan noise"; reporter = user("zed17") }
        // The prototype is never attached to the new project, so the recorded field change names a
        // field the project lacks.
        val event = dispatcher.record(issue.entity, issue.reporter.entity, "fields", member = prototype.name, old = "Low", new = "High")
        val merge = dispatcher.flush().single()
        val change = GranularIssueChangeAdapter(listOf(event.category.createAdapter(event)), merge, IssueEntityAdapter(issue.entity)).customFieldChanges.single()
        // The field is null, while the old and new presentations, Low and High, survive.
        assertEquals(listOf(null, "Low", "High"), listOf(change.field, change.prevPresentation, change.nextPresentation))
    }

    @Test
    fun `reason statistics count the watch rules that caused notifications`() {
        val (issue, search, xan) = txn {
            val xan = user("xan18")
            val search = XdSavedQuery.new { name = "Monitors"; owner = xan; query = "monitor" }
            watch(xan, search, RuleType.NOTIFY_ON_ISSUE_UPDATE)
            Triple(XdIssue.new { project = XdProject.new { name = "Stats"; shortName = "STA" }; summary = "Monitor flickers"; reporter = xan }, search, xan)
        }
        // For a search with id S and a rule type of ordinal n, the reason id reads
        // S-(n+1)[Monitors], with the saved search's name in brackets.
        val reason = txn { StatisticsFeatureDescription("Notification_Reason", "${search.entity.toIdString()}-${RuleType.NOTIFY_ON_ISSUE_UPDATE.ordinal + 1}[Monitors]") }
        val rule = StatisticsFeatureDescription("Notification_WatchRule", reason.id)
        val stats = ServiceLocator.getBean("statService") as InMemoryStatisticsService
        txn { dispatcher.record(issue.entity, user("yul18").entity, "summary", old = "Monitor", new = "Monitor flickers") }
        dispatcher.flush()
        waitForJobs()
        assertEquals(1, stats.getCount(reason))
        // The watch-rule count appears only after staticAnalyseWatchRules runs, which must report
        // true.
        assertTrue((ServiceLocator.getBean("reasonStatistics") as ReasonStatistics).staticAnalyseWatchRules())
        assertEquals(1, stats.getCount(rule))
        assertEquals(listOf("xan18"), notified(xan))
    }

    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
