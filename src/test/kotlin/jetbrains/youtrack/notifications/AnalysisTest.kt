package jetbrains.youtrack.notifications

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.youtrack.notifications.TestHost.txn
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
import kotlinx.dnq.query.isEmpty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AnalysisTest {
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
        mask = types.fold(0) { mask, type -> type.set(mask, true) }
    }

    private fun notified(vararg users: XdUser) = txn {
        users.filter { u -> TestHost.mail.receivedMessages.any { m -> m.allRecipients.any { "${u.login}@" in it.toString() } } && !u.notifications.isEmpty() }
            .map { it.login }
    }

    @Test
    fun `a comment reaches the watchers of saved searches, tags and stars and the mentioned user`() {
        val watchers = txn {
            val project = XdProject.new { name = "Printers"; shortName = "PRN" }
            val all = listOf("sam", "tim", "sue", "max", "ban", "ann", "mo").map { user("${it}15") }
            val (sam, tim, sue, max, ban) = all
            val (ann, mo) = all.drop(5)
            val issue = XdIssue.new { this.project = project; summary = "Printer jams"; reporter = sam }
            val team = XdUserGroup.new { name = "Printing 15" }.apply { listOf(sam, ban, ann, mo).forEach { users.add(it) } }
            val search = XdSavedQuery.new { name = "Printer problems"; owner = sam; query = "printer" }.apply { sharedWith.add(team) }
            listOf(sam, ban, ann, mo).forEach { watch(it, search, RuleType.NOTIFY_ON_COMMENT_POST) }
            val tag = XdIssueTag.new { name = "hardware"; owner = tim }
            watch(tim, tag, RuleType.NOTIFY_ON_COMMENT_POST)
            val star = XdIssueTag.new { name = starService.starName; owner = sue }
            watch(sue, star, RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE)
            issue.tags.add(tag)
            issue.tags.add(star)
            ban.banned = true
            mo.entity.addLink("mutedThreads", issue.entity)
            val comment = XdIssueComment.new { this.issue = issue; author = ann; text = "@max15 the printer jams again" }
            dispatcher.record(issue.entity, ann.entity, "comments", member = "text", target = comment.entity, new = comment.text)
            all
        }
        dispatcher.flush()
        waitForJobs()
        assertEquals(listOf("sam15", "tim15", "sue15", "max15"), notified(*watchers.toTypedArray()))
    }
}
