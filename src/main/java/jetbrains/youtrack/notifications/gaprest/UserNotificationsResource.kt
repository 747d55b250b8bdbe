/*
 * Serves a read-only list of user notifications, filtered by request parameters. The getter reads
 * "since" (epoch millis), "all" and "sinceId", queries stored notifications, and wraps each one as
 * a UserNotification. getElementResource exposes each element without write access. Notifications
 * of every recipient are returned only when the caller passes all=true and holds both permissions
 * checked below; otherwise only the logged-in user's own notifications are returned.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.BadRequestException
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.gt
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication

@Component
@LocalScoped
@RestInternal
@Path("users/notifications")
class UserNotificationsResource : SequenceGetter<UserNotification> {
  private fun getDefaultSince(): Long {
    // For example, a call at 14:37:52 gives 14:37:00 one day earlier.
    val time = DateTime().minusDays(1).minuteOfDay().roundFloorCopy()
    return time.millis
  }

  override val all: Sequence<UserNotification> get() {
    val request = BaseApplication.getRequest()

    val since = request.getParameter("since")?.safeToLong() ?: getDefaultSince()
    // toBoolean yields true only for "true" in any letter case; any other value means false.
    val returnAll = request.getParameter("all")?.toBoolean() ?: false
    val sinceId = request.getParameter("sinceId")?.safeToLong()

    // With sinceId, the timestamp bound is inclusive (ge) and each row's local id must also exceed
    // sinceId, checked in memory after the query; without it the bound is strict (gt).
    if (sinceId != null) {
      // only notifications whose local id is greater than sinceId
      return (if (canAccessAllNotifications() && returnAll) {
        XdUserNotification.filter { it.timestamp ge since }
      } else {
        XdUserNotification.filter { (it.timestamp ge since) and (it.recipient eq loggedInUser.toXd<XdEntity>()) }
      }
        .asSequence()
        .filter { it.entityId.localId > sinceId }
        .map { XodusDatabase.wrap(UserNotification::class.java, it.entity) })
    } else {
      return if (canAccessAllNotifications() && returnAll) {
        XdUserNotification.filter { it.timestamp gt since }
      } else {
        XdUserNotification.filter { (it.timestamp gt since) and (it.recipient eq loggedInUser.toXd<XdEntity>()) }
      }
        .asSequence()
        .map { XodusDatabase.wrap(UserNotification::class.java, it.entity) }
    }
  }

  private fun canAccessAllNotifications() : Boolean {
    val user = loggedInUser
    // Both permissions are required; either one alone falls back to the caller's own
    // notifications.
    return hasPermission(user, Permission.ADMIN_READ_APP) && hasPermission(user, Permission.READ_HIDDEN_STUFF);
  }


  override fun getElementResource(element: UserNotification): Any {
    return ReadOnlyEntityWithSubResources(element)
  }

  /**
   * Text that does not parse as a Long becomes a 400 Bad Request instead of an unhandled number
   * format error.
   */
  private fun String.safeToLong(): Long? {
    try {
      return this.toLong()
    }
    catch (ex:Exception) {
      throw BadRequestException()
    }
  }

}
