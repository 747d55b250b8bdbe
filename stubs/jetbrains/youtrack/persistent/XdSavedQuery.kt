// Stand-in for the host's issue model: a saved search (entity "SavedQuery"), a watch folder with a search query.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdSavedQuery(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", LegacyStoreContainer)

    var query by xdStringProp()
}
