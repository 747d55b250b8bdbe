package jetbrains.youtrack.notifications.gaprest

private object NotificationTemplateOverridedProvider :
    () -> NotificationTemplateOverridedItem {
    /**
     * Returns a new item on every call, and nothing is cached.
     */
    override fun invoke(): NotificationTemplateOverridedItem {
        return NotificationTemplateOverridedItem()
    }
}

/**
 * The delegate of a template's override flag, under the name the provider gives it.
 */
typealias NotificationTemplateOverridedItem = NotificationTemplateOverridedDelegate
