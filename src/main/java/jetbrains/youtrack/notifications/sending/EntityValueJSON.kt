/*
 * Pairs an entity's display name with its id, with the value type fixed to "entity".
 */
package jetbrains.youtrack.notifications.sending

data class EntityValueJSON(val name: String, val entityId: String) : Value {
    override val type: String get() = "entity"
}
