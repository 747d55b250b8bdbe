/*
 * Classifies a mention as in an issue, a comment, or unknown.
 */
package jetbrains.youtrack.notifications.sending

enum class MentionReasonType {
    ISSUE, COMMENT, UNKNOWN
}
