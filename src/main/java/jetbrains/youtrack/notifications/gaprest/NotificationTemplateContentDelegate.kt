/*
 * Reads and writes a template's text through notificationTemplateManager. A null project scopes
 * both operations to the global template.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

class NotificationTemplateContentDelegate() : PropertyDelegate<NotificationTemplate, String>() {
	override fun getValue(thisRef: NotificationTemplate, property: KProperty<*>): String {
        return notificationTemplateManager.getTemplateContentOtherwiseCreateStub(thisRef.fileName, thisRef.project?.entity)
    }

	override fun setValue(thisRef: NotificationTemplate, property: KProperty<*>, value: String) {
        // Unlike the getter, this call takes the project first and the file name second.
        notificationTemplateManager.saveTemplateContent(thisRef.project?.entity, thisRef.fileName, value)
    }
}
