/*
 * Rejects notifications about issues the recipient has muted, unless the reason includes a
 * mention. The event-based overload resolves the event's issue and delegates to the issue-based
 * check.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.plugins.NotificationsUserProfile
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationFilter
import jetbrains.youtrack.api.notifications.NotificationReason

import org.springframework.stereotype.Component

@Component
class MutedThreadNotificationFilter : NotificationFilter {
  override fun reject(reason: NotificationReason, event: Event, recipient: Entity): Boolean {
    // The !! throws NullPointerException for an event that has no issue.
    var issue: Entity = event.getIssue()!!
    return reject(reason, issue, recipient)
  }

  override fun reject(reason: NotificationReason, issue: Entity, recipient: Entity): Boolean {
    // A non-empty mention list always bypasses muting, so mentioned users are never rejected here.
    if (!reason.getMentionReasons().isEmpty()) {
      return false
    }
    var profile: NotificationsUserProfile = userProfileService.getNotificationsProfile(recipient)
    // Rejects only when the issue is in the recipient's muted threads.
    return QueryOperations.contains(profile.mutedThreads, issue)
  }
}
