/*
 * Provides Jabber as a notification channel: a global switch read from the notifications config, a
 * per-recipient check, and a factory for send jobs. The job it builds is an anonymous
 * JabberSendNotificationJob that captures the notification case, data and reason, so scheduling
 * and rendering are handed back to the NotificationCase and the shared template renderer.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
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
class JabberChannel : NotificationChannel {

    override val isEnabled get() = notificationsConfig.toXd<XdNotificationsConfig>().enableJabber

    /**
     * True only when the recipient's notifications profile has Jabber turned on and the user also
     * has a non-empty Jabber account name; either one failing gives false.
     */
    override fun isEnabled(recipient: Entity): Boolean {
        val recipientProfile = userProfileService.getNotificationsProfile(recipient)
        if (recipientProfile.isJabberNotificationsEnabled) {
            val jabberAccountName = recipient.toXd<XdUser>().jabberAccountName
            if (!jabberAccountName.isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    override fun createNotificationJob(nc: NotificationCase, data: NotificationData, sender: XdUser?, recipient: XdUser, reason: CompositeReason?, rootIssue: IssueAdapter?): NotificationJob {
        // The case composes the id from sender, recipient, root issue and data; the job's
        // constructor then appends its own suffix to it.
        val jobId = nc.composeNotificationJobId(sender?.entity, recipient.entity, rootIssue?.adaptedIssue, data)
        return object : JabberSendNotificationJob(jobId, recipient, rootIssue?.adaptedIssue?.toXd<XdIssue>()) {
            override val reasonInfo: String get() {
                // A null reason yields "[]".
                return "[${reason ?: ""}]"
            }
            override fun getData(): NotificationData? {
                return data
            }

            override fun schedule() {
                nc.schedule(this)
            }

            override fun render(type: NotificationComponentType): String? {
                // The template id comes from the case for the requested component type and is
                // rendered against the data's root map in the context of the issue's project.
                val templateId = nc.getTemplateId(type )
                return templateRenderer.render(data.rootMap, templateId, getContextProject())
            }
        }
    }
}
