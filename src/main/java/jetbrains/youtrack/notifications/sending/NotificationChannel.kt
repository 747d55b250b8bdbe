/*
 * Contract for a delivery channel: a global on/off flag, a per-recipient check, and a factory that
 * turns a notification case and its data into a job for one recipient.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.main.NotificationCase
import jetbrains.youtrack.notifications.main.NotificationData
import jetbrains.youtrack.persistent.XdUser

interface NotificationChannel {
    val isEnabled: Boolean
    fun isEnabled(recipient: Entity): Boolean
    fun createNotificationJob(nc: NotificationCase, data: NotificationData, sender: XdUser?, recipient: XdUser, reason: CompositeReason?, rootIssue: IssueAdapter?): NotificationJob
}
