// Stand-in for the host's stored events: the Xd view of an event entity, its kinds, and an issue's events.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLongProp

enum class XdEventType { CREATE, MODIFY_PROPERTY, MODIFY_LINK }

open class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>("PersistentEvent", LegacyStoreContainer)

    var timestamp by xdLongProp()
    val type: XdEventType get() = XdEventType.valueOf(entity.getProperty("type") as String)
}

/** Every event recorded on the issue or on its parts, oldest first. */
val XdIssue.persistentEvents: XdQuery<XdAbstractEvent>
    get() = XdAbstractEvent.query(LinkEqual("issue", entity))
