/*
 * Wraps a single name as a Value whose type is always "default".
 */
package jetbrains.youtrack.notifications.sending

data class ValueJSON(val name: String) : Value {
    override val type get() = "default"
}
