// Stand-in for the host's custom fields: the prototype of a field that was removed (entity "RemovedCustomFieldPrototype").
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

class XdRemovedCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRemovedCustomFieldPrototype>("RemovedCustomFieldPrototype", LegacyStoreContainer)
}
