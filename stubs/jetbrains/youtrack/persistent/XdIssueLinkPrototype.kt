// Stand-in for the host's issue model: a link type (entity "IssueLinkPrototype") with its outward ("sourceToTarget")
// and inward ("targetToSource") roles; links between issues are "IssueLink" entities (source, target, prototype).
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype", LegacyStoreContainer)

    fun getDirectedLink(direction: LinkDirection) = DirectedLink(IssueLinkPrototypeUtil.getRole(entity, direction))

    class DirectedLink(val role: String) {
        val capitalizedRole: String get() = IssueLinkPrototypeUtil.capitalize(role)
    }
}
