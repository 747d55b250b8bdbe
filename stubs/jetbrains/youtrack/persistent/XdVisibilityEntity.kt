// Stand-in for the host's issue model: an entity whose visibility can be limited to groups and users.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N

abstract class XdVisibilityEntity(entity: Entity) : XdEntity(entity) {
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)
}
