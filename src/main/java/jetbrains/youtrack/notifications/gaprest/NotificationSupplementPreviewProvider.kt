/*
 * Creates NotificationPreview objects through a function-object provider, and each
 * createNotificationPreview call returns a new instance.
 */
package jetbrains.youtrack.notifications.gaprest

private object NotificationSupplementPreviewProvider :
    () -> NotificationPreview {
    override fun invoke(): NotificationPreview {
        return NotificationPreview()
    }
}

fun createNotificationPreview(): NotificationPreview = NotificationSupplementPreviewProvider()
