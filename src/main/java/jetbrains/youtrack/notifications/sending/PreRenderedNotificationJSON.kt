/*
 * Jackson-serialized shape of a pre-rendered notification: a fixed type "message", the header,
 * subject and body, and the reason wrapped for output, or null when there is none.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationReason

internal class PreRenderedNotificationJSON(
        private val _reason: NotificationReason?,
        val header: String?,
        val subject: String?,
        val body: String?
) {

    val type = "message"

    val reason: NotificationReasonJSON? get() = _reason?.run { NotificationReasonJSON(this) }

}
