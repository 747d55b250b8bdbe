/*
 * Notification channel, switched on by the persistent-notifications config flag, that turns a
 * notification case into a PersistentNotificationJob for one recipient. The job takes its context
 * project from the root issue, serializes the notification data as its metadata, and renders
 * templates chosen by the case for each component type. Before sending, it drops deprecated cases
 * with a warning and drops recipients who cannot read the root issue.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.controller.NotificationComponentType
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class PersistNotificationsChannel : NotificationChannel {

    companion object : KLogging() {
        /**
         * Appended after a colon to the id the case composes, so a composed id "X" becomes "X:PR".
         */
        internal val JOB_SUFFIX = "PR"
    }

    override val isEnabled: Boolean
        get() = xdNotificationsConfig.enablePersistentNotifications

    /**
     * Every recipient is accepted; only the config flag above gates this channel.
     */
    override fun isEnabled(recipient: Entity): Boolean {
        return true
    }

    override fun createNotificationJob(
            case: NotificationCase,
            data: NotificationData,
            sender: XdUser?,
            recipient: XdUser,
            reason: CompositeReason?,
            rootIssue: IssueAdapter?
    ): NotificationJob {
        val jobId = case.composeNotificationJobId(sender?.entity, recipient.entity, rootIssue?.adaptedIssue, data)
        // Null when there is no root issue, which leaves the job with no context project.
        val issue = rootIssue?.adaptedIssue?.toXd<XdIssue>()

        return object : PersistentNotificationJob("$jobId:$JOB_SUFFIX", recipient, sender, reason) {
            override fun getContextProject(): Entity? {
                return issue?.project?.entity
            }

            // Serializes the data again on every read rather than caching the result.
            override val decompressedMetadata: String get() {
                return PersistentNotificationDataSerializer.serialize(data)
            }

            override fun render(type: NotificationComponentType): String? {
                val templateId = case.getTemplateId(type)
                return templateRenderer.render(data.rootMap, templateId, getContextProject())
            }

            override fun sendNotification() {
                with(case) {
                    if (isDeprecated) {
                        logWarning("notification case is not supported")
                        return
                    }
                }

                rootIssue?.adaptedIssue?.let {
                    // A recipient without READ access to the root issue gets nothing and no log
                    // line; without a root issue this check is skipped.
                    if (!(it.asPersistentClass() as IssueImpl).isAccessible(Operation.READ, recipient.entity, it)) {
                        return
                    }
                }
                super.sendNotification()
            }
        }
    }
}
