// Stand-in for the host's issue model: a user's watch rule on a watch folder (entity "WatchRule"); its mask holds
// RuleType bits. It is listed in the "watchRules" of both its owner and its folder.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp

class XdWatchRule(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWatchRule>("WatchRule", LegacyStoreContainer)

    var owner: XdUser by xdParent(XdUser, "watchRules")
    var watchFolder: XdWatchFolder by xdParent(XdWatchFolder, "watchRules")
    var mask by xdIntProp()

    override fun constructor() {
        mask = 0
    }
}
