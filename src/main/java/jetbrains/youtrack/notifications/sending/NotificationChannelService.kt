/*
 * Builds the notification jobs for one recipient across the delivery channels and reports whether
 * any channel is switched on globally.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdUser

interface NotificationChannelService {
    fun createJobs(nc: NotificationCase, data: NotificationData, sender: XdUser?, recipient: XdUser, reason: CompositeReason?, rootIssue: IssueAdapter?): List<NotificationJob>
    fun hasEnabledChannels(): Boolean
}
