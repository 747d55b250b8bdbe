/*
 * Keeps notification records pointing at existing users when an account is merged into another or
 * deleted. A merge moves both sender and recipient references to the surviving user. A deletion
 * moves only sender references to the successor.
 */
package jetbrains.youtrack.notifications

import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service
class UserNotificationsMergeHandler : UserMergeHandler {

    override fun priority(): Int = 10_000

    override fun userMerged(from: Entity, into: Entity) {
        remapSender(from, into)

        // Recipients are remapped only on merge, never in userDeleted.
        XdUserNotification.filter { it.recipient eq from.toXd<XdUser>() }.asSequence().forEach {
            it.recipient = into.toXd()
        }
    }

    override fun userDeleted(deleted: Entity, successor: Entity) {
        remapSender(deleted, successor)
    }

    private fun remapSender(from: Entity, into: Entity) {
        // Each matching notification has its sender reassigned one by one.
        XdUserNotification.filter { it.sender eq from.toXd<XdUser>() }.asSequence().forEach {
            it.sender = into.toXd()
        }
    }
}
