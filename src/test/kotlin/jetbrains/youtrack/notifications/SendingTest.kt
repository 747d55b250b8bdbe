/*
 * Exercises notification sending end to end against the one host that TestHost starts, getting the
 * provider, channel service, job processor and other beans from ServiceLocator. Entities are made
 * and read inside TestHost.txn, while jobs are scheduled or flushed and then awaited with
 * waitForJobs, so the assertions look at mail, Jabber and in-app results only once the analyzer
 * and sender queues are empty. Every user gets an address at example.com built from the login, so
 * mailsTo can pick that user's messages out of the single GreenMail inbox the whole run shares.
 * Each test therefore uses its own logins and project short names.
 */
package jetbrains.youtrack.notifications

import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.host.InMemoryStatisticsService
import jetbrains.host.RecordingJabberService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.event.merge.EventMergeDispatcher
import jetbrains.youtrack.notifications.TestHost.txn
import jetbrains.youtrack.notifications.TestHost.waitForJobs
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationProviderImpl
import jetbrains.youtrack.notifications.persistence.WF_NotifyImpl
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.persistence.notifications
import jetbrains.youtrack.notifications.sending.EmailSendNotificationJob
import jetbrains.youtrack.notifications.sending.JabberSendNotificationJob
import jetbrains.youtrack.notifications.sending.NotificationChannelService
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor
import jetbrains.youtrack.notifications.sending.PersistentNotificationJob
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.durability.DurabilityRestart
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWatchRule
import kotlin.concurrent.thread
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeMessage

class SendingTest {
    /**
     * Declared with a getter, so the bean is fetched from ServiceLocator on each use rather than
     * when the test class is built.
     */
    private val provider get() = ServiceLocator.getBean("notificationProvider") as NotificationProviderImpl
    /**
     * The host's Jabber service must be the recording kind; its sentMessages list is what the
     * tests inspect.
     */
    private val jabber get() = ServiceLocator.getBean("jabberService") as RecordingJabberService

    /**
     * Must run inside txn. A null jabberAccount leaves the user without a Jabber channel, as the
     * channel test below shows.
     */
    private fun user(login: String, jabberAccount: String? = null) = XdUser.new {
        this.login = login
        fullName = login.uppercase()
        email = "$login@example.com"
        jabberAccountName = jabberAccount
        // Set as a raw entity property, not through an Xd delegate; every user here gets the same
        // value.
        entity.setProperty("permissions", "READ_ISSUE")
    }

    private fun mailsTo(login: String): List<MimeMessage> = TestHost.mail.receivedMessages.filter { m -> m.allRecipients.any { "$login@example.com" in it.toString() } }

    /**
     * Flattens a MIME tree depth first: a multipart yields the leaves of its body parts in order,
     * and any other part is one leaf. For example, an alternative multipart with a plain and an
     * HTML part gives [plain, html].
     */
    private fun parts(part: Part): List<Part> = (part.content as? Multipart)?.let { mp -> (0 until mp.count).flatMap { parts(mp.getBodyPart(it)) } } ?: listOf(part)

    /** An issue with one change recorded by its reporter. */
    private fun issueWithChange(code: String): XdIssue {
        val dispatcher = ServiceLocator.getBean("eventMergeDispatcher") as EventMergeDispatcher
        val issue = txn {
            val reporter = user("rep$code")
            val project = XdProject.new { name = "Project $code"; shortName = code; fromEmail = "$code@tracker.test"; fromPersonal = "Team $code" }
            XdIssue.new { this.project = project; summary = "Printing fails"; this.reporter = reporter }.also {
                // The reporter is the author of this summary edit. The code becomes the project
                // short name, so the issue reads as, for example, NINE-1 in later assertions.
                dispatcher.record(it.entity, reporter.entity, "summary", old = "Printing", new = "Printing fails")
            }
        }
        // Flushes after the transaction has ended, then waits, so the notifications caused by this
        // change are done before a test sends its own.
        dispatcher.flush()
        waitForJobs()
        return issue
    }

    /** The jobs of [type] that the digest case makes for [to] from the issue's last change, scheduled; waits until they ran. */
    private fun <T : NotificationJob> send(issue: XdIssue, to: XdUser, type: Class<T>): List<T> {
        // createJobs yields one job for each channel the recipient has; filterIsInstance keeps
        // only the requested channel, so only that job is scheduled and returned.
        val jobs = txn {
            val case = ServiceLocator.getBean("digestIssueNotificationCase") as NotificationCase
            (ServiceLocator.getBean("notificationChannelService") as NotificationChannelService)
                .createJobs(case, case.createTestData(issue.entity, to.entity), issue.reporter, to, null, IssueSnapshotAdapter(issue.entity))
                .filterIsInstance(type).onEach { it.schedule() }
        }
        // Waiting after the transaction ends means the returned jobs have all run by the time the
        // caller checks mail or notifications.
        waitForJobs()
        return jobs
    }

    @Test
    fun `test messages and the sender address of a project`() = txn {
        // A project with its own sender fields beside one without them, to cover both sides of the
        // sender lookup.
        val own = XdProject.new { name = "Own"; shortName = "OWN3"; fromEmail = "own@tracker.test"; fromPersonal = "Own team" }
        val plain = XdProject.new { name = "Plain"; shortName = "PLN3" }
        assertEquals("own@tracker.test", provider.getFromEmailFor(own.entity))
        assertEquals("Own team", provider.getFromPersonalFor(own.entity))
        // A project without fromEmail falls back to smtpFrom of the global notifications config.
        assertEquals(notificationsConfig.toXd<XdNotificationsConfig>().smtpFrom, provider.getFromEmailFor(plain.entity))
        val ann = user("ann3")
        val message = provider.getTestEmailMessage(ann.entity, "http://tracker.test/")
        // The test message is a pair: the first element must be a non-blank one-line subject, the
        // second a body containing the given base URL.
        assertTrue(message.first.isNotBlank() && "\n" !in message.first, message.first)
        assertTrue("http://tracker.test/" in message.second, message.second)
        assertTrue("http://tracker.test/" in provider.getTestJabberMessage(ann.entity, "http://tracker.test/"))
    }

    @Test
    fun `channels follow the global switches and each recipient's settings`() = txn {
        val all = user("all8", "all8@jabber.test")
        val mailOnly = user("mail8")
        // Switching off emailNotificationsEnabled leaves this user with only the in-app channel.
        val none = user("none8").apply { entity.setProperty("emailNotificationsEnabled", false) }
        val case = ServiceLocator.getBean("statusTestNotificationCase") as NotificationCase
        val service = ServiceLocator.getBean("notificationChannelService") as NotificationChannelService
        // Compares superclass names, so the jobs createJobs returns are subclasses of the named
        // job classes; toSet drops order and duplicates.
        fun channels(u: XdUser) = service.createJobs(case, case.createEmptyContextData(null), null, u, null, null).map { it.javaClass.superclass.simpleName }.toSet()
        assertEquals(setOf("EmailSendNotificationJob", "JabberSendNotificationJob", "PersistentNotificationJob"), channels(all))
        assertEquals(setOf("EmailSendNotificationJob", "PersistentNotificationJob"), channels(mailOnly))
        assertEquals(setOf("PersistentNotificationJob"), channels(none))
        // The config is global to the run, so the switch is restored in finally even when the
        // assertion fails; otherwise later tests would get no Jabber jobs.
        val config = notificationsConfig.toXd<XdNotificationsConfig>()
        config.enableJabber = false
        try {
            // With Jabber off globally, even a user with a Jabber account gets only email and
            // in-app jobs.
            assertEquals(setOf("EmailSendNotificationJob", "PersistentNotificationJob"), channels(all))
        } finally {
            config.enableJabber = true
        }
    }

    @Test
    fun `an issue email arrives with subject, HTML and text parts, sender and thread headers`() {
        val bob = txn { user("bob9") }
        val stats = ServiceLocator.getBean("statService") as InMemoryStatisticsService
        // The counter is shared by the whole run, so its value is read first and only the
        // difference is checked: two sends give sent + 2.
        val sent = stats.getCount(ServiceLocator.getBean("emailNotificationWasSent") as StatisticsFeatureDescription)
        val issue = issueWithChange("NINE")
        send(issue, bob, EmailSendNotificationJob::class.java)
        // single() also checks that recording the change in issueWithChange sent bob9 nothing of
        // its own.
        val first = mailsTo("bob9").single()
        // The expected thread root is built from the issue entity id, as <id@localhost>.
        val rootId = txn { "<${issue.entity.id}@localhost>" }
        send(issue, bob, EmailSendNotificationJob::class.java)
        // The second mail about the issue replies to the first one's Message-ID, which is that
        // issue-based root, so mails about one issue form a single thread.
        assertEquals(rootId, mailsTo("bob9")[1].getHeader("In-Reply-To").single())
        assertEquals(rootId, first.messageID)
        assertEquals("Team NINE <NINE@tracker.test>", first.from.single().toString())
        assertTrue(first.subject.isNotBlank())
        // Leaf parts in order: plain text first, then HTML, each compared without content-type
        // parameters.
        assertEquals(listOf("text/plain", "text/html"), parts(first).map { it.contentType.substringBefore(';').lowercase() })
        assertTrue(txn { bob in issue.notifiedUsers })
        assertEquals(sent + 2, stats.getCount(ServiceLocator.getBean("emailNotificationWasSent") as StatisticsFeatureDescription))
    }

    @Test
    fun `a Jabber message goes to the user's account and marks the user notified`() {
        val carl = txn { user("carl10", "carl@jabber.test") }
        val issue = issueWithChange("TEN")
        send(issue, carl, JabberSendNotificationJob::class.java)
        // Picks carl's message out of all Jabber messages the recording service kept during the
        // run.
        val message = jabber.sentMessages.single { it.account == "carl@jabber.test" }
        // TEN-1 is the issue id built from project short name TEN and the first issue number.
        assertTrue("TEN-1" in message.text, message.text)
        assertTrue(txn { carl in issue.notifiedUsers })
    }

    @Test
    fun `an in-app notification keeps its content and metadata`() {
        val dora = txn { user("dora11") }
        val issue = issueWithChange("ELVN")
        send(issue, dora, PersistentNotificationJob::class.java)
        txn {
            // single() also checks that recording the change gave dora no in-app notification of
            // her own.
            val stored = dora.notifications.toList().single()
            assertEquals(issue.reporter, stored.sender)
            assertTrue("ELVN-1" in stored.decompressedContent!!)
            // The metadata is JSON: issue id and summary, and the change's events; the first
            // event's category is the field name passed to record in issueWithChange.
            val metadata = ObjectMapper().readTree(stored.decompressedMetadata)
            assertEquals("ELVN-1", metadata["issue"]["id"].asText())
            assertEquals("Printing fails", metadata["issue"]["summary"].asText())
            assertEquals("summary", metadata["change"]["events"][0]["category"].asText())
        }
    }

    @Test
    fun `jobs with one id within the delay merge into one`() {
        val eve = txn { user("eve12") }
        val processor = ServiceLocator.getBean("notificationJobProcessor") as NotificationJobProcessor
        txn {
            val case = ServiceLocator.getBean("statusTestNotificationCase") as NotificationCase
            repeat(2) {
                // Both jobs come from identical data for the same recipient and case.
                val data = case.createEmptyContextData(null).apply { set("to", eve.entity); set("url", "http://tracker.test/") }
                val job = (ServiceLocator.getBean("notificationChannelService") as NotificationChannelService)
                    .createJobs(case, data, null, eve, null, null).filterIsInstance<PersistentNotificationJob>().single()
                // Queues the job without waiting for it; the second queued job merges into the
                // first.
                processor.queueIn(job)
            }
            // Checked before the transaction ends: the two queued jobs already count as one
            // pending job.
            assertEquals(1, processor.pendingJobs())
        }
        waitForJobs()
        // Only one in-app notification is stored after the merged job ran.
        assertEquals(1, txn { eve.notifications.toList().size })
    }

    @Test
    fun `host-called and workflow notifications reach their recipients, own changes only when asked`() {
        // The nested pair (fay to gus) to group is unpacked into a Triple so it can be
        // destructured.
        val (fay, gus, group) = txn {
            val fay = user("fay13", "fay@jabber.test")
            val gus = user("gus13")
            fay to gus to XdUserGroup.new { name = "Team 13" }.also { it.users.add(fay); it.users.add(gus) }
        }.let { Triple(it.first.first, it.first.second, it.second) }
        txn {
            provider.notifyBackupFailed(fay.entity, IllegalStateException("disk full"))
            provider.notifyImportStatusChanged(gus.entity, IllegalStateException("bad row"), XdProject.new { name = "Import"; shortName = "IMP13" }.entity, "import stopped")
            // fay is both recipient and author of this change; the assertions below expect no mail
            // with this subject for her, while the same author's change does reach gus.
            provider.instantConditionalNotify(fay.entity, "own", fay.entity, null, null, "Own change", "<p>mine</p>", null)
            provider.instantConditionalNotify(gus.entity, "other", fay.entity, null, null, "Fay's change", "<p>hers</p>", null)
        }
        // These workflow calls run outside txn.
        WF_NotifyImpl.notifyAllUsers("To all", "<p>hello team</p>", group.entity)
        WF_NotifyImpl.sendMail("Direct", "<p>direct mail</p>", gus.entity)
        // A second direct mail with another subject; both direct mails must appear among gus's
        // in-app notifications.
        WF_NotifyImpl.sendMail("Direct again", "<p>direct mail</p>", gus.entity)
        WF_NotifyImpl.sendJabber("ping", fay.entity)
        waitForJobs()
        val fayMail = mailsTo("fay13").map { it.subject }
        val gusMail = mailsTo("gus13").map { it.subject }
        assertTrue(fayMail.any { "backup" in it.lowercase() }, fayMail.toString())
        assertTrue(gusMail.any { "import" in it.lowercase() }, gusMail.toString())
        assertTrue("Own change" !in fayMail && "Fay's change" in gusMail)
        assertTrue("To all" in fayMail && "To all" in gusMail && "Direct" in gusMail, gusMail.toString())
        assertTrue(jabber.sentMessages.any { it.account == "fay@jabber.test" && it.text == "ping" })
        // Takes the first line of each in-app content, which the assertions compare with the
        // subjects given to the workflow calls.
        val inApp = { u: XdUser -> txn { u.notifications.toList().map { it.decompressedContent.orEmpty().substringBefore("\n") } } }
        assertTrue("To all" in inApp(fay) && inApp(gus).containsAll(listOf("To all", "Direct", "Direct again")), inApp(gus).toString())
    }

    @Test
    fun `a merge is released once its jobs ran, and a merge left open is analysed again at the start`() {
        val dispatcher = ServiceLocator.getBean("eventMergeDispatcher") as EventMergeDispatcher
        // The durability entity records which merges are open and the last event that was handled.
        val durability = txn { notificationDurability() }
        val (issue, ivy) = txn {
            val ivy = user("ivy14")
            val issue = XdIssue.new { project = XdProject.new { name = "Durable"; shortName = "DUR" }; summary = "Lost mail"; reporter = user("rep14") }
            val tag = XdIssueTag.new { name = "durable"; owner = ivy }
            issue.tags.add(tag)
            // The watch rule on ivy's tag, which the issue carries, is what makes ivy a recipient
            // of this issue's updates.
            XdWatchRule.new { owner = ivy; watchFolder = tag; mask = RuleType.NOTIFY_ON_ISSUE_UPDATE.set(0, true) }
            issue to ivy
        }
        // The merge this records has its primary entity linked under startedMergeBegins until its
        // jobs have run.
        val first = txn { dispatcher.record(issue.entity, issue.reporter.entity, "summary", old = "Lost", new = "Lost mail").primaryEntity }
        assertTrue(txn { first in durability.getLinks("startedMergeBegins") })
        dispatcher.flush()
        waitForJobs()
        txn {
            // After the jobs ran, the link is gone and epochalEventId holds the local id of that
            // event.
            assertTrue(durability.getLinks("startedMergeBegins").isEmpty())
            assertEquals(first.id.localId, durability.getProperty("epochalEventId"))
        }
        assertEquals(1, mailsTo("ivy14").size)

        // A change whose merge the host never finished: stored, but neither registered nor analysed.
        thread {
            (ServiceLocator.getBean("ruleEngine") as RuleEngine).addIgnoreThread()
            // addIgnoreThread is called on this new thread only, and join holds the test until the
            // record and flush here have finished.
            txn { dispatcher.record(issue.entity, issue.reporter.entity, "summary", old = "Lost mail", new = "Lost mails") }
            dispatcher.flush()
        }.join()
        waitForJobs()
        // The change stored on the ignored thread produced no mail.
        assertEquals(1, mailsTo("ivy14").size)
        (ServiceLocator.getBean("durabilityRestart") as DurabilityRestart).start()
        waitForJobs()
        // Starting DurabilityRestart analyses the change that was left open again, which gives ivy
        // her second mail.
        assertEquals(2, mailsTo("ivy14").size)
    }

    private fun notificationDurability() = ServiceLocator.getBean("notificationDurability") as Entity
}
