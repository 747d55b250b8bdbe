/*
 * Adds a query on XdUser that lists the notifications addressed to that user, with no ordering
 * applied.
 */
@file:JvmName("XdUserNotificationKt")

package jetbrains.youtrack.notifications.persistence

import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

val XdUser.notifications: XdQuery<XdUserNotification>
    get() = XdUserNotification.query(XdUserNotification::recipient eq this)
