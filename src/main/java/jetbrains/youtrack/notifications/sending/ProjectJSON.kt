package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

/**
 * The project in notification metadata.
 */
class ProjectJSON(private val entity: Entity) {
    val entityId: String get() = entity.toIdString()
    val name: String? get() = entity.getProperty("name") as? String
    val shortName: String? get() = entity.getProperty("shortName") as? String
}
