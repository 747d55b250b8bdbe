/*
 * Exposes a singleton resource holding the isGranular flag, which is stored in the
 * "useDeprecatedNotificationScheme" property of notificationManagement, along with a notification
 * preview built on demand. Reading the resource needs project update or application read rights.
 * Changing isGranular needs application update rights.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.reflect.KProperty1

class NotificationSupplement : SingletonEntity(), Secured {
	var isGranular : Boolean by entity_property_required(notificationManagement, "useDeprecatedNotificationScheme")

	override fun updateFrom(that: Entity) {
		// Only isGranular is copied from the incoming entity, so preview is never written through
		// updateFrom.
		apply(this, that, NotificationSupplement::isGranular)
	}

	val preview: NotificationPreview by editableDelegate { createNotificationPreview() }


	override fun canAccess(): Boolean {
		return hasPermission(loggedInUser, Permission.UPDATE_PROJECT) || hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
	}

	override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
		// The check matches the property by its name string, so renaming isGranular would silently
		// drop the stricter permission.
		return if (property.name == "isGranular") {
			hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
		} else {
			super.canUpdateProperty(property)
		}
	}
}
