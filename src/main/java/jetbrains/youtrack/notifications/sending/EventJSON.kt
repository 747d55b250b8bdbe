/*
 * Exposes an event notification adapter as JSON, reading the adapter on every access. Added and
 * removed values convert each non-null presentation through PersistentNotificationDataSerializer's
 * getAsValue, and keep null entries as nulls so list positions are preserved.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.event.adapter.AbstractEventNotificationAdapter

class EventJSON(private val adapter: AbstractEventNotificationAdapter<*>) {
    val name: String? get() = adapter.name
    val entityId: String get() = adapter.event.target.id.toString()
    val multiValue: Boolean get() = adapter.isMultiValue
    val addedValues: List<Value?> get() = adapter.addedPresentation.map { namedValue -> namedValue?.let { with(PersistentNotificationDataSerializer) { it.getAsValue() } } }
    val removedValues: List<Value?> get() = adapter.removedPresentation.map { namedValue -> namedValue?.let { with(PersistentNotificationDataSerializer) { it.getAsValue() } } }
    val category: String
        get() = adapter.adaptedEventCategory.name
}
