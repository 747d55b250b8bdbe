// Stand-in for the host's issue model: a watch folder (tag or saved search) owned by a user, shared with groups
// ("sharedWith"), with the watch rules set on it.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

open class XdWatchFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWatchFolder>("WatchFolder", LegacyStoreContainer) {
        override fun wrap(entity: Entity): XdWatchFolder = when (entity.type) {
            XdIssueTag.entityType -> XdIssueTag.wrap(entity)
            XdSavedQuery.entityType -> XdSavedQuery.wrap(entity)
            else -> super.wrap(entity)
        }
    }

    var name by xdRequiredStringProp()
    var owner by xdLink1(XdUser)
    val sharedWith by xdLink0_N(XdUserGroup)
    val watchRules by xdLink0_N(XdWatchRule, onDelete = OnDeletePolicy.CASCADE)
}
