/*
 * Adds a notifiedUsers link from issues to users. The plugin lists it in typeExtensions so the
 * entity model includes it. Both delete policies are CLEAR.
 */
package jetbrains.youtrack.notifications

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

import kotlin.reflect.KProperty1

class NotificationsXdModelPlugin : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf(XdIssue::notifiedUsers)
}

/**
 * Holds zero or more users. Deleting either end drops the link, not the other entity.
 */
val XdIssue.notifiedUsers: XdMutableQuery<XdUser> by xdLink0_N<XdIssue, XdUser>(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
