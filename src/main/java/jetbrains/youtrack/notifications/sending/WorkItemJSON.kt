/*
 * A work item as a metadata value of type workItem, with its name and the entity's id string.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class WorkItemJSON(val name: String, private val entity: Entity) : Value {
    override val type: String
        get() = "workItem"

    val entityId: String
        get() = entity.toIdString()
}
