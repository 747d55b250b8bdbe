// Stand-in for the host's issue model: a project (entity "Project") with its own sender address.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var fromEmail by xdStringProp()
    var fromPersonal by xdStringProp()
}
