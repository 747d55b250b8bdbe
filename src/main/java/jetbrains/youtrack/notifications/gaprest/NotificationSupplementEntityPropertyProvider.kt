/*
 * Builds Boolean property delegates over a stored entity field for NotificationSupplement. A
 * private provider makes a nullable delegate, and entity_property_required wraps it so that reads
 * give a plain Boolean.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.helpers.EntityPropertyDelegate
import kotlin.reflect.KProperty

private class NotificationSupplementEntityPropertyProvider(val entity: TransientEntity?,
                                                           val propertyName: String)
    : () -> EntityPropertyDelegate<NotificationSupplement, Boolean?> {

    override fun invoke(): EntityPropertyDelegate<NotificationSupplement, Boolean?> {
        // Boolean's object type is passed so that the delegate works with the boxed, nullable form
        // of the value.
        return EntityPropertyDelegate<NotificationSupplement, Boolean?>(
            entity, Boolean::class.javaObjectType, propertyName);
    }

}

/**
 * A Boolean property of the entity that must hold a value: read and written as it is stored, through the provider's
 * delegate.
 */
fun entity_property_required(entity: TransientEntity, propName: String): PropertyDelegate<NotificationSupplement, Boolean> {
    // The provider is invoked once here, so every read and write through the returned wrapper uses
    // this same delegate.
    val stored = NotificationSupplementEntityPropertyProvider(entity, propName)()
    return object : PropertyDelegate<NotificationSupplement, Boolean>() {
        // If the stored value is null, the !! throws NullPointerException.
        override fun getValue(thisRef: NotificationSupplement, property: KProperty<*>): Boolean = stored.getValue(thisRef, property)!!

        override fun setValue(thisRef: NotificationSupplement, property: KProperty<*>, value: Boolean) = stored.setValue(thisRef, property, value)
    }
}
