/*
 * Custom field value for notification JSON that pairs a named value with its field prototype
 * entity.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.adapter.NamedComparableValue
import jetbrains.youtrack.event.adapter.NamedValue

data class CustomFieldJSON(private val wrapped: NamedValue<*>, private val prototype: Entity) : Value {
    override val type: String
        get() = "field"

    val name: String
        get() = wrapped.name ?: ""

    val entityId: String
        get() = prototype.toIdString()

    val typeName: String
        get() {

            // Resolves the type's name through customTypesManager from the prototype's "typeName"
            // property; a missing or non-String property yields "".
            return (prototype.getProperty("typeName") as? String)?.let {
                customTypesManager.getType(it).name
            } ?: ""
        }

    val value: String?
        get() {
            // Only NamedComparableValue exposes a raw value; any other NamedValue, or a null
            // rawValue, gives null.
            return (wrapped as? NamedComparableValue<*>)?.rawValue?.toString()
        }
}
