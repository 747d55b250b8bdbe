/*
 * Backs a template's overrided flag, which is true when notificationTemplateManager finds a custom
 * template for the file name in the template's project, or globally when the project is null.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

class NotificationTemplateOverridedDelegate() : PropertyDelegate<NotificationTemplate, Boolean>() {
	override fun getValue(thisRef: NotificationTemplate, property: KProperty<*>): Boolean {
        return thisRef.let { notificationTemplateManager.findCustomNotificationTemplate(it.fileName, it.project?.entity) }  != null
    }

	override fun setValue(thisRef: NotificationTemplate, property: KProperty<*>, value: Boolean) {
        // Only resetting the override has an effect: the custom template is removed
        if (!value) {
            // Setting true does nothing, so the flag reads true only while a custom template
            // already exists.
            thisRef.let { notificationTemplateManager.deleteCustomNotificationTemplate(it.fileName, it.project?.entity) }
        }
    }
}
