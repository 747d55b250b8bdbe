/*
 * Collects every NotificationChannel bean that Spring injects and asks each one whether it applies
 * before building jobs.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("notificationChannelService")
class NotificationChannelServiceImpl : NotificationChannelService {
    @Autowired
    lateinit var channels: List<NotificationChannel>

    override fun createJobs(nc: NotificationCase, data: NotificationData, sender: XdUser?, recipient: XdUser, reason: CompositeReason?, rootIssue: IssueAdapter?): List<NotificationJob> {
        // A channel yields a job only when both its global flag and its per-recipient check pass;
        // the global flag is evaluated first, so the recipient check is skipped for disabled
        // channels, and no match gives an empty list.
        return channels.filter { it.isEnabled && it.isEnabled(recipient.entity) }.map { it.createNotificationJob(nc, data, sender, recipient, reason, rootIssue) }
    }

    /**
     * Looks only at the global flags, not at any recipient.
     */
    override fun hasEnabledChannels() = channels.any { it.isEnabled }
}
