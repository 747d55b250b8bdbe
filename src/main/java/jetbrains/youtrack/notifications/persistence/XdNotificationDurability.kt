/*
 * Exposes the stored notification-durability record as a typed entity. Each method unwraps its
 * argument to the raw store entity and forwards it, together with this record's own entity, to the
 * legacy NotificationDurabilityImpl through mpsType.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.firstOrNull

class XdNotificationDurability(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<NotificationDurabilityImpl, XdNotificationDurability>() {
        // Returns the single durability entity, creating it on first use
        fun get(): XdNotificationDurability = all().firstOrNull() ?: new()
    }

    fun restart() = mpsType.restart(entity)

    /**
     * The action string is handed to the legacy reset unchanged, alongside this record's entity.
     */
    fun reset(action: String) = mpsType.reset(action, entity)

    fun registerMergeStart(event: XdAbstractEvent) = mpsType.registerMergeStart(event.entity, entity)

    fun releaseMerge(merge: EventMerge) = mpsType.releaseMerge(merge, entity)

    /**
     * The legacy implementation decides the answer from the issue's raw entity and this record.
     */
    fun isCaptured(issue: XdIssue): Boolean = mpsType.isCaptured(issue.entity, entity)
}
