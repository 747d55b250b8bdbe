/*
 * Exposes a field adapter as JSON; each property delegates to the adapter on every read and caches
 * nothing.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugins.IFieldAdapter

class FieldJSON(private val adapter: IFieldAdapter) {
    val name get() = adapter.name
    val value get() = adapter.value
    val backgroundColor get() = adapter.backgroundColor
    val foregroundColor get() = adapter.foregroundColor
    val multiValue: Boolean get() = adapter.isMultiValue
}
