/*
 * Issue reference for JSON output: a given id, the type "issue", and the entity's id string.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class PartialIssueJSON(val id: String, private val entity: Entity) : Value {
    override val type: String
        get() = "issue"

    val entityId: String
        get() = entity.toIdString()
}
