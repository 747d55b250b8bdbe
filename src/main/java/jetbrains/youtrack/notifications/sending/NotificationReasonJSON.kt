/*
 * Wraps a notification reason for JSON output, exposing its saved-search, tag and mention reasons
 * as wrapper lists rebuilt on every read.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationReason

class NotificationReasonJSON(private val reason: NotificationReason) {
    val savedSearchReasons: List<ReasonJSON> get() = reason.savedSearchReasons.map { ReasonJSON(it) }
    val tagReasons: List<ReasonJSON> get() = reason.tagReasons.map { ReasonJSON(it) }
    val mentionReasons: List<MentionReasonJSON> get() = reason.mentionReasons.map { MentionReasonJSON(it) }
}
