package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationHeader

/**
 * A notification header of the module's own, known by its alias; subclasses give its value.
 */
abstract class NotificationHeaderImpl(private val alias: String) : NotificationHeader {
    override fun getAlias(): String = alias
}
