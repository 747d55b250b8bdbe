/*
 * Presents a stored user notification to the REST layer. Its recipient and sender map to User, and
 * its content, metadata and timestamp map to nullable fields.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.toXd

open class UserNotification : XdDatabaseEntity() {

    /**
     * Converts the underlying entity to its typed XdUserNotification view each time it is read.
     */
    override val xdEntity: XdUserNotification
        get() = entity.toXd()

    open val recipient by directed<XdUserNotification, User, User>(User::class)
    open val sender by directed<XdUserNotification, User, User>(User::class)

    open val content: String? by text()
    open val metadata: String? by text()
    open val timestamp: Long? by long_nullable()

}
