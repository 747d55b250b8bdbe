/*
 * A sprint as a metadata value of type sprint, with its name and the entity's id string.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class SprintJSON(val name: String, private val entity: Entity) : Value {
    override val type: String
        get() = "sprint"

    val entityId: String
        get() = entity.toIdString()
}
