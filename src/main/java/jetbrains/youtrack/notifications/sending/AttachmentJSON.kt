/*
 * Value entry of type "attachment" in notification JSON, holding a name and an entity id.
 */
package jetbrains.youtrack.notifications.sending

data class AttachmentJSON(val name: String, val entityId: String) : Value {
    override val type: String
        get() = "attachment"
}
