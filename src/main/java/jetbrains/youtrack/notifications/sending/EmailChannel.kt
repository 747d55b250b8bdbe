/*
 * Email notification channel that decides whether mail may be sent and builds email send jobs. The
 * channel as a whole is gated by the SMTP flag in the notifications config, and each recipient is
 * checked separately. createNotificationJob returns an EmailSendNotificationJob whose header,
 * scheduling and rendering all call back into the NotificationCase and the NotificationData
 * captured when the job is created.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.persistent.getNotificationsConfig
import jetbrains.charisma.service.getUserProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class EmailChannel : NotificationChannel {

    /**
     * Read from the stored config on every access, so turning SMTP off takes effect without
     * restarting.
     */
    override val isEnabled: Boolean get() = getNotificationsConfig().toXd<XdNotificationsConfig>().enableSmtp

    override fun isEnabled(recipient: Entity): Boolean {
        val recipientProfile = getUserProfileService().getNotificationsProfile(recipient)
        // Both checks are needed: the profile must allow email, and the user must have an email
        // address, since a null or "" address disables the channel for that user.
        return recipientProfile.isEmailNotificationsEnabled && !recipient.toXd<XdUser>().email.isNullOrEmpty()
    }

    override fun createNotificationJob(case: NotificationCase,
                                       data: NotificationData,
                                       sender: XdUser?,
                                       recipient: XdUser,
                                       reason: CompositeReason?,
                                       rootIssue: IssueAdapter?): NotificationJob {
        // Sender and root issue may be null; the case composes the id from whatever entities are
        // present.
        val jobId = case.composeNotificationJobId(sender?.entity, recipient.entity, rootIssue?.adaptedIssue, data)
        val issue = rootIssue?.adaptedIssue?.toXd<XdIssue>()
        // Email headers are computed once here from the data, while the header is read from the
        // case on each access.
        return object : EmailSendNotificationJob(jobId, recipient, sender, issue, case.getEmailHeaders(data)) {

            // Wraps the reason in brackets, so a null reason gives "[]" and a reason printing as X
            // gives "[X]".
            override val reasonInfo: String get() = "[${reason ?: ""}]"

            override fun getData(): NotificationData? = data

            override val header: NotificationHeader?
                get() = case.header

            override fun schedule() {
                // The case decides how the job is queued, so this job does not schedule itself.
                case.schedule(this)
            }

            override fun render(type: NotificationComponentType): String? {
                val templateId = case.getTemplateId(type)
                // Each component type maps to its own template id in the case; the template is
                // rendered against data.rootMap in the job's context project and may return null.
                return templateRenderer.render(data.rootMap, templateId, this.getContextProject())
            }
        }
    }
}
