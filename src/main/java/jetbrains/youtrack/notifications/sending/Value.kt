package jetbrains.youtrack.notifications.sending

/**
 * A value of an event in notification metadata; type tells readers which kind it is.
 */
interface Value {
    val type: String
}
