/*
 * Exposes a notification's template data map as typed properties; each getter reads the map again
 * on every access.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugins.IIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.notifications.accessData.IIssueChangeAdapter

class NotificationJSON(private val data: Map<Any?, Any?>) {

    val type = "issue"

    /**
     * A value of the wrong type yields null rather than an error, as with the other wrapped
     * entries.
     */
    val reason: NotificationReasonJSON?
        get() = (data["reason"] as? NotificationReason)?.let(::NotificationReasonJSON)

    val issue: IssueJSON?
        get() = (data["issue"] as? IIssueAdapter)?.let(::IssueJSON)

    val change: ChangeJSON?
        get() = (data["change"] as? IIssueChangeAdapter)?.let(::ChangeJSON)

    val header: String?
        get() = data["header"] as? String

    /**
     * True only when the entry is exactly the Boolean true; a missing or other value gives false,
     * never null.
     */
    val onlyViaDuplicate: Boolean?
        get() = data["only_via_duplicate"] == true

    val initialNotification: Boolean
        get() = data["init_notification"] == true
}
