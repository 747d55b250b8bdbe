/*
 * Exposes an issue adapter as JSON, reading the adapter anew on each property access, with custom
 * fields wrapped one by one in FieldJSON.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugins.IIssueAdapter

class IssueJSON(private val adapter: IIssueAdapter) {
    val id get() = adapter.id
    val entityId: String
        get() {
            // Gives an empty string, not null, when there is no adapted issue.
            return adapter.adaptedIssue?.id?.toString() ?: ""
        }
    val project: ProjectJSON? get() = adapter.adaptedIssue.getLink("project")?.let { entity -> ProjectJSON(entity) }
    /**
     * Safe casts give null for created and resolved when the stored value is not a Long, and votes
     * falls back to 0 when it is not an Int.
     */
    val created: Long? get() = adapter.get("created") as? Long
    val resolved: Long? get() = adapter.get("resolved") as? Long
    /**
     * Summary and description go through the serializer's getStr so the JSON always holds a
     * String.
     */
    val summary: String get() = with(PersistentNotificationDataSerializer) { adapter.get("summary").getStr() }
    val description: String get() = with(PersistentNotificationDataSerializer) { adapter.get("description").getStr() }
    val votes: Int get() = adapter.get("votes") as? Int ?: 0
    val isFixed: Boolean get() = adapter.isFixed
    val isStarred: Boolean get() = adapter.isStarred
    val invisibleAttachmentCount: Int get() = adapter.invisibleAttachmentCount

    val fields: List<FieldJSON> get() = adapter.fields.map { fieldAdapter -> FieldJSON(fieldAdapter) }
}
