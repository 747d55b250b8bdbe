/*
 * Typed view of the notification-management record, which holds the deprecated-scheme flag and
 * forwards scheme switching to legacy code.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.query.first

class XdNotificationManagement(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<NotificationManagementImpl, XdNotificationManagement>() {
        /**
         * first() throws when no record exists, whereas the durability record's get creates one.
         */
        fun get(): XdNotificationManagement = all().first()
    }

    val useDeprecatedNotificationScheme by xdBooleanProp()

    fun switchScheme() = mpsType.switchIssueNotificationScheme(entity)
}
