// Stand-in for the host's notification settings: one entity, created on first use from the settings host.baseUrl,
// host.smtp.from, host.smtp.fromPersonal, host.smtp.enabled, host.jabber.enabled, host.persistentNotifications.enabled.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdNotificationsConfig>("NotificationsConfig", LegacyStoreContainer) {
        fun get(): XdNotificationsConfig = storeContainer.store.transactional {
            all().firstOrNull() ?: new {
                baseUrl = System.getProperty("host.baseUrl", "http://localhost:8080")
                smtpFrom = System.getProperty("host.smtp.from", "notifications@localhost")
                smtpFromPersonal = System.getProperty("host.smtp.fromPersonal")
                enableSmtp = System.getProperty("host.smtp.enabled", "true").toBoolean()
                enableJabber = System.getProperty("host.jabber.enabled", "true").toBoolean()
                enablePersistentNotifications = System.getProperty("host.persistentNotifications.enabled", "true").toBoolean()
            }
        }
    }

    var baseUrl by xdStringProp()
    var smtpFrom by xdStringProp()
    var smtpFromPersonal by xdStringProp()
    var enableSmtp by xdBooleanProp()
    var enableJabber by xdBooleanProp()
    var enablePersistentNotifications by xdBooleanProp()
}
