package jetbrains.youtrack.notifications.sending

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.Reason

/**
 * A mention reason: where the mention is (issue description or comment) and which entity holds it.
 */
class MentionReasonJSON(private val reason: Reason) {
    val name: String get() = reason.name
    val issueId: String? get() = reason.issueId
    val entityId: String get() = reason.underlyingEntity.toIdString()
    val type: MentionReasonType
        get() = when {
            DnqUtils._instanceOf(reason.underlyingEntity, "Issue") -> MentionReasonType.ISSUE
            DnqUtils._instanceOf(reason.underlyingEntity, "IssueComment") -> MentionReasonType.COMMENT
            else -> MentionReasonType.UNKNOWN
        }
}
