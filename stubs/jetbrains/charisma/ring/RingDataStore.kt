// Stand-in for the host's Hub data store: the Hub ids of users and projects, an entity's stored "ringId" or else
// a UUID derived from its entity id.
package jetbrains.charisma.ring

import jetbrains.exodus.entitystore.Entity
import java.util.UUID

class RingDataStore {
    fun getUserRingId(user: Entity): String = ringId(user)

    fun getProjectResourceId(project: Entity): String? = ringId(project)

    private fun ringId(entity: Entity) =
        entity.getProperty("ringId") as String? ?: UUID.nameUUIDFromBytes(entity.toIdString().toByteArray()).toString()
}

val ringDataStore = RingDataStore()
