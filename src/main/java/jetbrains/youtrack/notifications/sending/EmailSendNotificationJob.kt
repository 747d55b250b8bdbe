/*
 * Emails one rendered notification to one registered user, and skips users who turned email off or
 * have no address. sendNotification runs as the recipient through a temporary server principal. It
 * renders the subject, the HTML body and the plain-text body, then fills a MailMessageBuilder with
 * sender, recipient and threading headers and sends it. Threading depends on whether the recipient
 * was already in the issue's notified users when the job was built. The first mail about an issue
 * carries the root Message-ID and later mails point back to it. Once builder.send() returns, the
 * recipient joins that set.
 */
package jetbrains.youtrack.notifications.sending

import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap

import javax.mail.MessagingException

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.notifications.mail.MailMessageBuilder
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd
import kotlinx.dnq.query.contains

import mu.KLogging

/**
 * The job id is contentId with the suffix appended, so content "abc" gives "abc:EM".
 */
abstract class EmailSendNotificationJob(
    contentId: String,
    recipient: XdUser,
    private val sender: XdUser?,
    private val issue: XdIssue?,
    emailHeaders: Map<String, String>? = null
) : RegisteredUserNotificationJob("$contentId:$SUFFIX", recipient) {

    companion object : KLogging() {
        private const val SUFFIX = "EM"

        private const val IN_REPLY_TO_HEADER = "In-Reply-To"
        private const val REFERENCES_HEADER = "References"
    }

    private val mailHeaders: Map<String, String> = emailHeaders ?: HashMap()
    /**
     * This is read once, at construction, so it reflects the notified set at that time rather than
     * at send time; it is false when there is no issue.
     */
    private val alreadyNotified: Boolean = issue?.notifiedUsers?.contains(recipient) ?: false

    /**
     * The issue's project wins; otherwise the "project" entry of the job data is used, and the
     * result is null if neither exists.
     */
    override fun getContextProject() = (issue?.project?.entity ?: getData()?.get("project")) as Entity?

    abstract val header: NotificationHeader?

    private fun profile(user: XdUser) = userProfileService.getNotificationsProfile(user.entity)

    /**
     * Email counts as disabled if the profile turns it off or the address is null or blank.
     */
    private fun isEmailDisabled(user: XdUser): Boolean {
        val userProfile = profile(user)
        return !userProfile.isEmailNotificationsEnabled || user.email.isNullOrBlank()
    }

    override fun sendNotification() {
        if (isEmailDisabled(recipient)) {
            logWarning("channel is disabled")
            return
        }

        val userEntity = recipient.entity
        val manager = principalManager
        try {
            // The principal is set before rendering so templates render as the recipient; the
            // finally block unsets it even if rendering or sending throws.
            manager.setTemporaryServerPrincipal(userEntity)
            val subject = renderSubject()
            val htmlBody = renderHtmlBody()
            // The plain-text alternative comes from the JABBER_BODY template, not from EMAIL_BODY.
            val textBody = plainTextUtil.toPlainText(renderTextBody())
            // On success the listener logs and adds the number of recipients to the sent-email
            // statistic; on failure it logs the exception.
            val listener = mailSendListenerFactory.createContainerAwareListener(
                { recipients ->
                    logSuccess()
                    statisticsService.incForInstance(
                        emailNotificationWasSent,
                        recipients.size
                    )
                },
                { exception -> logFailure(exception) }
            )
            val builder = MailMessageBuilder(listener).apply {
                setService(mailingService)
                setSubject(subject)
                setCustomFrom(this)
                setCustomTo(this)
                addCustomHeader("Message-ID", generateId())
                addCustomHeader("X-Mailer", "YouTrack")
                addCustomHeader("Auto-Submitted", "auto-generated")
                // Caller headers are added after the fixed ones, and an explicit In-Reply-To among
                // them takes precedence in the choice below.
                addCustomHeaders(mailHeaders)
                // set-up of In-Reply-To header
                val inReplyToId = when {
                    // First priority - explicit header
                    mailHeaders.containsKey(IN_REPLY_TO_HEADER) -> mailHeaders[IN_REPLY_TO_HEADER]
                    // Second priority, if that particular issue was already notified
                    // build an ID that points to the thread
                    issue != null && alreadyNotified -> MessageIdUtils.generateRootId(issue.entity)
                    // If the thread doesn't already exist this message will become a root of that thread
                    else -> null
                }
                // Example: a recipient already notified about an issue gets both In-Reply-To and
                // References set to that issue's root id, the same id generateId gave the first
                // mail.
                addCustomHeader(IN_REPLY_TO_HEADER, inReplyToId)
                // References is set in the same fashion as In-Reply-To
                addCustomHeader(REFERENCES_HEADER, inReplyToId)
                header?.let { header -> addCustomHeader("X-YouTrack-Action", header.value) }
                addCustomHost()
                if (issue != null) {
                    addCustomHeader("X-YouTrack-Issue", issue.idReadable)
                    addCustomHeader("X-YouTrack-Project", issue.project.name)
                } else getContextProject()?.let { project ->
                    addCustomHeader("X-YouTrack-Project", project.toXd<XdProject>().name)
                }
                val userProfile = profile(recipient)
                // With plain-text emails preferred only the text body is set; otherwise both the
                // text and the HTML bodies are given.
                if (userProfile.isUsePlainTextEmails) {
                    setText(textBody, false)
                } else {
                    setText(textBody, htmlBody)
                }
            }

            builder.send()

            // The recipient is recorded only after send returns, so if send throws, their next
            // mail about this issue is built as a thread root again.
            if (issue != null && !alreadyNotified) {
                issue.notifiedUsers.add(recipient)
            }
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * A null subject, or one with CR or LF, throws MessagingException, since a line break in a
     * header value would end the Subject header.
     */
    private fun renderSubject() = render(NotificationComponentType.EMAIL_SUBJECT)?.let { subject ->
        if (subject.contains("\n") || subject.contains("\r")) {
            throw MessagingException(localizer.localizedMsg("SendNotificationJob.Subject_contains_line_breaks"))
        }
        subject
    } ?: throw MessagingException(localizer.localizedMsg("SendNotificationJob.Subject_contains_line_breaks"))

    private fun renderHtmlBody() = render(NotificationComponentType.EMAIL_BODY)
        ?: throw MessagingException(localizer.localizedMsg("SendNotificationJob.Undefined_email_body"))

    private fun renderTextBody() = render(NotificationComponentType.JABBER_BODY)
        ?: throw MessagingException(localizer.localizedMsg("SendNotificationJob.Undefined_jabber_body_template"))

    /**
     * The From address comes from the provider for the context project; the display name falls
     * back to the sender's visible name, and stays null without a sender.
     */
    private fun setCustomFrom(builder: MailMessageBuilder) {
        val from = notificationProvider.getFromEmailFor(getContextProject())
        var fromPersonalFor = notificationProvider.getFromPersonalFor(getContextProject())
        if (fromPersonalFor == null) {
            fromPersonalFor = sender?.visibleName
        }
        builder.setFrom(from, fromPersonalFor)
    }

    private fun setCustomTo(builder: MailMessageBuilder) {
        builder.addTo(recipient.email, recipient.visibleName)
    }

    /**
     * The host part of the configured base URL is sent; a malformed URL only logs a warning, omits
     * the header and lets sending continue.
     */
    private fun MailMessageBuilder.addCustomHost() = let { builder ->
        val baseUrl = notificationsConfig.toXd<XdNotificationsConfig>().baseUrl
        try {
            builder.addCustomHeader("X-YouTrack-Host", URL(baseUrl).host)
        } catch (e: MalformedURLException) {
            logger.warn(e) { "Can't parse host value from base URL $baseUrl" }
        }
    }

    /**
     * Without an issue a system id is used; an already-notified recipient gets a fresh issue id;
     * the first mail for an issue gets the root id that later mails reference.
     */
    private fun generateId() = when {
        issue == null -> MessageIdUtils.generateSystemId()
        alreadyNotified -> MessageIdUtils.generateIssueId()
        else -> MessageIdUtils.generateRootId(issue.entity)
    }

}
